package com.fenvetra.datapipeline.auth.client;

import com.fenvetra.datapipeline.auth.token.AuthToken;

import java.io.Closeable;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

/**
 * Client for the token endpoint; closing it releases the underlying HTTP client, so an instance
 * must not be used after close. Both request methods report a non-200 answer as null rather than
 * an exception, so callers must handle null.
 */
public interface AuthenticationClient extends Closeable {

    /**
     * Make a request to auth with the account credentials to obtain a fresh access token
     *
     * @return                         an instance of AuthToken, or null if the request fails
     * @throws URISyntaxException      when creating a valid endpoint uri to hit
     * @throws ExecutionException      when executing the request
     * @throws InterruptedException    when executing the request
     * @throws IOException             when reading the response
     */
    AuthToken requestUsingCredentials() throws URISyntaxException, ExecutionException, InterruptedException, IOException;

    /**
     * Make a request to auth to use a refresh token to obtain a new access token
     *
     * @return                         an instance of AuthToken, or null if the request fails
     * @throws URISyntaxException      when creating a valid endpoint uri to hit
     * @throws ExecutionException      when executing the request
     * @throws InterruptedException    when executing the request
     * @throws IOException             when reading the response
     */
    AuthToken requestUsingRefreshToken(String refreshToken) throws URISyntaxException, ExecutionException, InterruptedException, IOException;

}
