package ch.cern.trackandtrace.resources.swagger.qualiac.client.auth;

import ch.cern.trackandtrace.resources.swagger.qualiac.client.Pair;

import java.util.List;
import java.util.Map;

/**
 * Implementations add their credentials by changing the passed query list and header map in place.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams List of query parameters
     * @param headerParams Map of header parameters
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
