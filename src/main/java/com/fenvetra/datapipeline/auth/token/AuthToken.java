package com.fenvetra.datapipeline.auth.token;

/**
 * The OAuth token answered by the controller's token endpoint.
 */
public class AuthToken {

    private final String accessToken;
    private final String tokenType;
    private final String refreshToken;
    /**
     * Seconds the access token stays valid from when it was issued.
     */
    private final long expiresIn;

    /**
     * Fields are stored as given, with no null or range checks.
     */
    public AuthToken(String accessToken, String tokenType, String refreshToken, long expiresIn) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * AuthTokenTask passes this to requestUsingRefreshToken on each refresh run.
     */
    public String getRefreshToken() {
        return refreshToken;
    }
}
