/*
 * Drives the registry's register task against a mocked channel. The task sends pending metadata
 * through registerMetadata, and the captured callback then plays the server's answer. The tests
 * cover nothing pending, a second run while a request is still outstanding, error counting after a
 * failure, reset after a success, and back-off. The component mock is stubbed only for its
 * executor service.
 */
package com.fenvetra.datapipeline.agent.metadata.registration;

import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionResponse;
import com.fenvetra.datapipeline.agent.metadata.communication.channel.DataPipelineMetadataChannel;
import com.fenvetra.datapipeline.agent.service.DataPipelineServiceComponent;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import org.apache.http.concurrent.FutureCallback;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.util.List;

import static com.fenvetra.datapipeline.agent.metadata.registration.DataPipelineMetadataRegistryTest.entity;
import static com.fenvetra.datapipeline.agent.metadata.registration.DataPipelineMetadataRegistryTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class DataPipelineMetadataRegisterTaskTest {

    private DataPipelineMetadataChannel channel;
    private DataPipelineMetadataRegistry registry;
    private DataPipelineMetadataRegisterTask task;

    @BeforeEach
    void setUp() {
        channel = mock(DataPipelineMetadataChannel.class);
        DataPipelineServiceComponent component = mock(DataPipelineServiceComponent.class);
        when(component.getAgentScheduledExecutorService()).thenReturn(mock(IAgentScheduledExecutorService.class));
        registry = new DataPipelineMetadataRegistry(channel, component, 3600);
        task = registry.getDataPipelineMetadataRegisterTask();
    }

    @SuppressWarnings("unchecked")
    private FutureCallback<EntityIngestionResponse> sentCallback(int sends) {
        ArgumentCaptor<FutureCallback<EntityIngestionResponse>> captor = ArgumentCaptor.forClass(FutureCallback.class);
        verify(channel, times(sends)).registerMetadata(anyList(), anyList(), anyList(), captor.capture());
        return captor.getValue();
    }

    @Test
    void sendsNothingWhenNothingIsPending() {
        task.run();

        verify(channel, never()).registerMetadata(anyList(), anyList(), anyList(), any());
    }

    @Test
    void sendsPendingMetadataAndSkipsWhileTheRequestRuns() {
        Entity e1 = entity("e1", "one");
        registry.getOrCreateEntity(e1);

        task.run();
        // The first request's callback never fires, so this run must not send again: one call
        // only, with e1 and empty interaction and relationship lists.
        task.run();

        verify(channel).registerMetadata(eq(List.of(e1)), eq(List.of()), eq(List.of()), any());
        verify(channel, never()).incrementError();
        verify(channel, never()).resetError();
    }

    @Test
    void failedRequestCountsAnErrorAndSuccessResetsErrors() {
        Entity e1 = entity("e1", "one");
        registry.getOrCreateEntity(e1);
        task.run();
        // Failing the first request leaves e1 pending for the next run.
        sentCallback(1).failed(new RuntimeException("connection refused"));

        task.run();
        // After the failure and another run, exactly one error is counted and e1 has been sent a
        // second time.
        verify(channel).incrementError();
        // Completing the second send with an id for e1 moves it to the registered set.
        sentCallback(2).completed(EntityIngestionResponse.newBuilder().addEntityIds(ok("e1")).build());
        assertEquals(1, registry.getRegisteredEntitiesSize());

        task.run();
        verify(channel).resetError();
        verify(channel, times(1)).incrementError();
        sentCallback(2);
    }

    @Test
    void skipsWhenBackOffIsRequired() {
        // With back-off required the task sends nothing, even though an entity is pending.
        when(channel.isConnectionBackOffRequired()).thenReturn(true);
        registry.getOrCreateEntity(entity("e1", "one"));

        task.run();

        verify(channel, never()).registerMetadata(anyList(), anyList(), anyList(), any());
    }
}
