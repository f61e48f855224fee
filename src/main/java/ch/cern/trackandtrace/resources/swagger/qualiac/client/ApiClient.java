package ch.cern.trackandtrace.resources.swagger.qualiac.client;

/**
 * Client for the Qualiac API; the request machinery is the backend ApiClient's.
 */
public class ApiClient extends ch.cern.trackandtrace.resources.swagger.backend.client.ApiClient {
}
