/*
 * Holds the fixed strings and numbers the auth client and scheduler share: the token endpoint
 * path, the agent username prefix, the OAuth form and response field names, and default timeouts
 * and refresh interval.
 */
package com.fenvetra.datapipeline.auth.client;

public class AuthenticationClientConstants {

    private AuthenticationClientConstants() {
        // constants holder, not instantiable
    }

    public static final String AGENT_USERNAME = "singularity-agent";
    public static final String BASE_PATH = "/auth/v1/oauth/token";
    public static final String GRANT_TYPE = "grant_type";
    public static final String ACCESS_KEY_FIELD = "password";
    public static final String USERNAME = "username";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String TOKEN_TYPE = "token_type";
    public static final String EXPIRES_IN = "expires_in";
    /**
     * Used as the connection-request timeout in milliseconds when the HTTP client is built.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 5000;
    /**
     * Used as the socket read timeout, also in milliseconds.
     */
    public static final int DEFAULT_READ_TIMEOUT = 60000;
    /**
     * AuthTokenScheduler treats this as seconds, not milliseconds, so a refresh runs every 500
     * seconds.
     */
    public static final int DEFAULT_SCHEDULER_INTERVAL = 500;

}
