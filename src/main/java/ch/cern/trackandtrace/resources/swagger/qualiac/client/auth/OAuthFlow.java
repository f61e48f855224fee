/*
 * Names four OAuth flow kinds as constants, spelled in lower camel case.
 */
package ch.cern.trackandtrace.resources.swagger.qualiac.client.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
