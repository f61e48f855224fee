package ch.cern.trackandtrace.resources.swagger.backend.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds and runs the REST calls: base path + path, default headers, JSON via Gson, executed
 * synchronously on the OkHttpClient. The qualiac ApiClient reuses this class.
 */
public class ApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private String basePath;
    private final Map<String, String> defaultHeaders = new LinkedHashMap<String, String>();
    private OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Sent with every request; adding a header name again replaces its value.
     */
    public void addDefaultHeader(String name, String value) {
        defaultHeaders.put(name, value);
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Encodes one path segment, e.g. "a b/c" becomes "a%20b%2Fc".
     */
    public String escapeString(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs one call and returns the answer read as returnType, or null when returnType is null.
     *
     * @param body a RequestBody is sent as it is, any other object as JSON; null sends no body on
     *             GET and an empty one otherwise
     * @throws ApiException with the HTTP status for a non-2xx answer, or code 0 when no answer came
     */
    public <T> T invokeAPI(String method, String path, Object body, Type returnType) throws ApiException {
        String url = basePath + path;
        if (HttpUrl.parse(url) == null) {
            throw new ApiException(0, "Invalid URL: " + url);
        }

        RequestBody requestBody;
        if (body instanceof RequestBody) {
            requestBody = (RequestBody) body;
        } else if (body != null) {
            requestBody = RequestBody.create(JSON, gson.toJson(body));
        } else {
            requestBody = "GET".equals(method) ? null : RequestBody.create(null, new byte[0]);
        }

        Request.Builder builder = new Request.Builder().url(url).method(method, requestBody);
        for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        Response response;
        String responseBody;
        try {
            response = httpClient.newCall(builder.build()).execute();
            responseBody = response.body().string();
        } catch (IOException e) {
            throw new ApiException(e);
        }

        if (!response.isSuccessful()) {
            throw new ApiException(response.code(), errorMessage(response, responseBody));
        }
        if (returnType == null) {
            return null;
        }
        try {
            return gson.fromJson(responseBody, returnType);
        } catch (JsonParseException e) {
            throw new ApiException(response.code(), "Invalid JSON answer: " + e.getMessage());
        }
    }

    /**
     * The "message" of a JSON error answer, else the HTTP reason phrase (e.g. "Unauthorized").
     */
    private static String errorMessage(Response response, String responseBody) {
        try {
            JsonElement json = JsonParser.parseString(responseBody);
            if (json.isJsonObject() && json.getAsJsonObject().has("message")
                    && json.getAsJsonObject().get("message").isJsonPrimitive()) {
                return json.getAsJsonObject().get("message").getAsString();
            }
        } catch (JsonParseException e) {
            // not JSON: fall back to the reason phrase
        }
        return response.message();
    }
}
