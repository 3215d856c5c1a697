/*
 * Keeps the current AuthToken for one account and keeps it fresh in the background. Each registry
 * creates its own authentication client and, from its constructor, schedules an AuthTokenTask on
 * the shared scheduler, which first runs with no delay. Callers read the token through
 * getAuthToken, which fetches one with credentials when none is held. The refresh task writes
 * through setAuthToken and getNewAuthToken. close stops the refresh and then the client.
 */
package com.fenvetra.datapipeline.auth.registry;

import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.datapipeline.auth.client.AuthenticationClient;
import com.fenvetra.datapipeline.auth.client.AuthenticationClientImpl;
import com.fenvetra.datapipeline.auth.scheduler.AuthTokenScheduler;
import com.fenvetra.datapipeline.auth.scheduler.AuthTokenTask;
import com.fenvetra.datapipeline.auth.token.AuthToken;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.DEFAULT_SCHEDULER_INTERVAL;

public class AuthTokenRegistry {

    private final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_AUTH + this.getClass().getSimpleName());
    private final AuthenticationClient authenticationClient;

    /**
     * Null until the first fetch succeeds, and set back to null whenever a credential fetch fails.
     */
    private AuthToken authToken;

    /**
     * Handle to the repeating refresh, kept so close can cancel it.
     */
    private ScheduledFuture<?> refreshTask;

    public AuthTokenRegistry(String accountName,
                             String accountAccessKey,
                             String host,
                             String port,
                             int schedulerInterval,
                             boolean isSSL) {
        this.authToken = null;
        authenticationClient = new AuthenticationClientImpl(accountName, accountAccessKey, host, port, isSSL);
        // Scheduling is the last step, so the task never sees a half-built client, though its
        // first run may start before this constructor returns.
        schedule(schedulerInterval);
    }

    public AuthTokenRegistry(String accountName,
                             String accountAccessKey,
                             String host,
                             String port) {
        // The four-argument form uses HTTPS and the 500-second default interval.
        this(accountName, accountAccessKey, host, port, DEFAULT_SCHEDULER_INTERVAL, true);
    }

    public AuthTokenRegistry(String accountName,
                             String accountAccessKey,
                             String host,
                             String port,
                             boolean isSSL) {
        this(accountName, accountAccessKey, host, port, DEFAULT_SCHEDULER_INTERVAL, isSSL);
    }

    public AuthTokenRegistry(String accountName,
                             String accountAccessKey,
                             String host,
                             String port,
                             int schedulerInterval) {
        this(accountName, accountAccessKey, host, port, schedulerInterval, true);
    }

    /**
     * Lazily fetches a token when none is held; holding the lock makes concurrent callers wait
     * instead of each sending its own credential request.
     */
    public synchronized AuthToken getAuthToken() {
        if (authToken == null) {
            return getNewAuthToken();
        }
        return authToken;
    }

    public synchronized void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }

    /**
     * Reads the field without the lock; the refresh task uses this to check whether any token
     * exists yet.
     */
    public AuthToken getAuthTokenValue() {
        return this.authToken;
    }

    /**
     * Failures are logged, not thrown; null is then stored, so the next getAuthToken call or
     * refresh run tries the credentials again.
     */
    public AuthToken getNewAuthToken() {
        AuthToken newAuthToken = null;
        try {
            newAuthToken = authenticationClient.requestUsingCredentials();
        } catch (Exception e) {
            logger.error(String.format(DataPipelineAgentLogId.DPA000080.getLogMessage(),e));
        }
        this.setAuthToken(newAuthToken);
        return newAuthToken;
    }

    /**
     * Cancels the scheduled refresh task, then closes the client.
     */
    public void close() throws IOException {
        // Passing false lets a refresh that is already running finish; the client is closed only
        // after cancel, so no later scheduled run uses it.
        refreshTask.cancel(false);
        this.authenticationClient.close();
    }

    public AuthenticationClient getAuthenticationClient() {
        return authenticationClient;
    }

    private void schedule(int schedulerInterval) {
        AuthTokenTask authTokenTask = new AuthTokenTask(this);
        refreshTask = AuthTokenScheduler.schedule(authTokenTask, schedulerInterval);
    }

}
