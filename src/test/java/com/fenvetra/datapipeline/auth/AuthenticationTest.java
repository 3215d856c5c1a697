/*
 * Integration test that runs AuthTokenRegistry and CloudEdgeEntityClientImpl against an
 * EdgeStandInServer on a port the system picks. The server's printed log is kept in standInOutput
 * and searched to see which grant was issued. The first test follows a token from the credential
 * grant through a refresh to an accepted entity upsert, then shows that a token the server never
 * issued gets a 401. The second test checks that closing the registry stops its scheduled task.
 * stop runs after each test to release whatever the test created.
 */
package com.fenvetra.datapipeline.auth;

import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionResponse;
import com.fenvetra.datapipeline.auth.registry.AuthTokenRegistry;
import com.fenvetra.datapipeline.auth.scheduler.AuthTokenTask;
import com.fenvetra.datapipeline.auth.token.AuthToken;
import com.fenvetra.datapipeline.cloud.edge.client.CloudEdgeEntityClient;
import com.fenvetra.datapipeline.cloud.edge.client.CloudEdgeEntityClientImpl;
import com.fenvetra.edge.services.common.rest.auth.RequestContext;
import com.fenvetra.edge.standin.EdgeStandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class AuthenticationTest {

    /**
     * The PrintStream is built with auto-flush on, so each server log line appears here as soon as
     * it is printed.
     */
    private final ByteArrayOutputStream standInOutput = new ByteArrayOutputStream();
    private EdgeStandInServer server;
    private AuthTokenRegistry registry;
    private CloseableHttpAsyncClient httpClient;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port; the tests read the real one with getPort.
        server = new EdgeStandInServer(0, new PrintStream(standInOutput, true));
    }

    @AfterEach
    void stop() throws Exception {
        // The fields stay null if a test fails before creating them. The finally block stops the
        // server even if closing the registry or client throws.
        try {
            if (registry != null) {
                registry.close();
            }
            if (httpClient != null) {
                httpClient.close();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void getsRefreshesAndSendsBearerToken() throws Exception {
        // The server's actual port is passed as a string.
        registry = new AuthTokenRegistry("test", "test-access-key", "localhost", String.valueOf(server.getPort()),
                false);
        // The registry's task runs at once and, holding no token, asks with the credentials.
        await("no token from credentials", () -> registry.getAuthTokenValue() != null);
        AuthToken issued = registry.getAuthTokenValue();
        // The server's log shows the password grant for the given account.
        assertTrue(standInOutput.toString().contains("token password grant for singularity-agent@test: issued"));

        // Runs the task on the test thread, so the refresh has finished before the next line.
        // Because a token is already held, the refresh_token grant is used.
        new AuthTokenTask(registry).run();
        AuthToken refreshed = registry.getAuthTokenValue();
        assertTrue(standInOutput.toString().contains("token refresh_token grant: issued"));
        assertNotEquals(issued.getAccessToken(), refreshed.getAccessToken());

        httpClient = HttpAsyncClients.createDefault();
        httpClient.start();
        RequestContext requestContext = new RequestContext();
        requestContext.setAuthTokenRegistry(registry);
        CloudEdgeEntityClient client = new CloudEdgeEntityClientImpl(httpClient, requestContext, "localhost",
                server.getPort(), false);
        // Upserting one entity with the issued token returns one entity id. The 10-second bound
        // keeps a hang from blocking the test.
        assertEquals(1, upsert(client).get(10, TimeUnit.SECONDS).getEntityIdsCount());

        // The server never issued this token, so the next upsert fails.
        registry.setAuthToken(new AuthToken("not-issued", "bearer", "not-issued", 3600));
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> upsert(client).get(10, TimeUnit.SECONDS));
        assertTrue(refused.getCause().getMessage().contains("401"), refused.getCause().getMessage());
        assertEquals(1, server.getUpserts().size());
    }

    @Test
    void closeStopsTheRefreshTask() throws Exception {
        // Counts each read of the held token, and so each run of the task.
        AtomicInteger runs = new AtomicInteger();
        // Each run of the task starts by reading the held token; it runs every second.
        registry = new AuthTokenRegistry("test", "test-access-key", "localhost", String.valueOf(server.getPort()),
                1, false) {
            @Override
            public AuthToken getAuthTokenValue() {
                runs.incrementAndGet();
                return super.getAuthTokenValue();
            }
        };
        // Waits until the task has run at least once before closing.
        await("the refresh task never ran", () -> runs.get() > 0);
        registry.close();
        int runsAtClose = runs.get();
        // 2.5 seconds covers more than two periods of the task, so any run left after close would
        // raise the count.
        Thread.sleep(2_500);
        assertEquals(runsAtClose, runs.get());
    }

    /**
     * Polls every 20 ms and fails with the given message once 10 seconds have passed without the
     * condition holding.
     */
    private static void await(String failure, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail(failure);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Turns the client's FutureCallback into a CompletableFuture. A failure completes it
     * exceptionally, so get throws an ExecutionException wrapping the original exception. A
     * cancellation cancels the future.
     */
    private static CompletableFuture<EntityIngestionResponse> upsert(CloudEdgeEntityClient client)
            throws URISyntaxException {
        CompletableFuture<EntityIngestionResponse> outcome = new CompletableFuture<>();
        EntityIngestionRequest request = EntityIngestionRequest.newBuilder()
                .addEntities(Entity.newBuilder().setTypeId("dp:kafkaTopicPartition").setClientTemporaryId("p0"))
                .build();
        client.registerMetadata(request, new FutureCallback<>() {
            @Override
            public void completed(EntityIngestionResponse response) {
                outcome.complete(response);
            }

            @Override
            public void failed(Exception e) {
                outcome.completeExceptionally(e);
            }

            @Override
            public void cancelled() {
                outcome.cancel(false);
            }
        });
        return outcome;
    }
}
