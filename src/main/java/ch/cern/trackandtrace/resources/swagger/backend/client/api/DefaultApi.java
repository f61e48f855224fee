/*
 * Maps each backend call to one ApiClient.invokeAPI call, given the method, the path, an optional
 * body and the type to read the answer into. The shared client adds the base path, the default
 * headers and the JSON handling, and its ApiException carries the HTTP status, or 0 when no answer
 * came. Each call blocks until the answer has been read.
 */
package ch.cern.trackandtrace.resources.swagger.backend.client.api;

import ch.cern.trackandtrace.resources.swagger.backend.client.ApiClient;
import ch.cern.trackandtrace.resources.swagger.backend.client.ApiException;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.AppRightEntity;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.ConfigEntity;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.LoginResponseViewModelEntity;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.LoginViewModelEntity;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.TrackingEventEntity;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Calls of the tracking backend.
 */
public class DefaultApi {
    private final ApiClient apiClient;

    public DefaultApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * POST /login; a wrong username or password gives code 401.
     */
    public LoginResponseViewModelEntity login(LoginViewModelEntity body) throws ApiException {
        // Gson writes the entity's fields as the JSON body and reads a 2xx answer into a
        // LoginResponseViewModelEntity.
        return apiClient.invokeAPI("POST", "/login", body, LoginResponseViewModelEntity.class);
    }

    /**
     * POST /users/{username}/password-reset; an unknown user gives code 404.
     */
    public void requestPasswordReset(String username) throws ApiException {
        // The username is escaped as one path segment, so a space or slash in it stays inside that
        // segment. The null body sends an empty POST body, and the null return type skips reading
        // the answer.
        apiClient.invokeAPI("POST", "/users/" + apiClient.escapeString(username) + "/password-reset", null, null);
    }

    /**
     * GET /config
     */
    public List<ConfigEntity> getConfig() throws ApiException {
        // The anonymous TypeToken keeps the generic List<ConfigEntity> type, which a class literal
        // would lose, so Gson builds ConfigEntity elements and not plain maps.
        return apiClient.invokeAPI("GET", "/config", null, new TypeToken<List<ConfigEntity>>() {}.getType());
    }

    /**
     * GET /users/{username}/app-rights
     */
    public List<AppRightEntity> getAppRights(String username) throws ApiException {
        return apiClient.invokeAPI("GET", "/users/" + apiClient.escapeString(username) + "/app-rights", null,
                new TypeToken<List<AppRightEntity>>() {}.getType());
    }

    /**
     * POST /tracking-events
     */
    public void createTrackingEvent(TrackingEventEntity body) throws ApiException {
        // With no return type, any 2xx answer counts as success and its body is ignored.
        apiClient.invokeAPI("POST", "/tracking-events", body, null);
    }
}
