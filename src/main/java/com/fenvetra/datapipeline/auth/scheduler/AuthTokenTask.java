/*
 * Performs one refresh cycle for a registry. With no token yet it fetches one with credentials.
 * Otherwise it tries the held refresh token and falls back to a credential fetch when the refresh
 * comes back null. Every exception is caught inside run, so the scheduler keeps repeating the task
 * after a failed cycle.
 */
package com.fenvetra.datapipeline.auth.scheduler;

import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.datapipeline.auth.registry.AuthTokenRegistry;
import com.fenvetra.datapipeline.auth.token.AuthToken;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class AuthTokenTask implements Runnable {

    private final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_AUTH + this.getClass().getSimpleName());
    private final AuthTokenRegistry authTokenRegistry;

    public AuthTokenTask(AuthTokenRegistry authTokenRegistry) {
        this.authTokenRegistry = authTokenRegistry;
    }

    @Override
    public void run() {
        try {
            AuthToken oldToken = authTokenRegistry.getAuthTokenValue();
            // With no token yet, there is no refresh token to use, so it goes straight to a
            // credential fetch.
            if (oldToken == null) {
                authTokenRegistry.getNewAuthToken();
                return;
            }
            AuthToken newToken = authTokenRegistry.getAuthenticationClient().requestUsingRefreshToken(oldToken.getRefreshToken());
            if (newToken == null) {
                // A null result means a non-200 response or an unparseable body, so new
                // credentials replace the rejected refresh token.
                authTokenRegistry.getNewAuthToken();
            } else {
                authTokenRegistry.setAuthToken(newToken);
            }
        } catch (Exception e)  {
            // Catching here keeps the fixed-rate schedule alive; a failed cycle is retried on the
            // next tick, logged only at debug level.
            logger.debug(DataPipelineAgentLogId.DPA000081.getLogMessage(),e);
        }

    }
}
