/*
 * Tests MessageConsumerLagMetricsHandler against a mocked registry that accepts the partition for
 * consumer lag and returns a mocked aggregator. A positive lag amount is reported as a number, and
 * zero or negative lag causes no call on the aggregator.
 */
package com.fenvetra.datapipeline.agent.metric.handler;

import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricsRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.CONSUMER_LAG;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class MessageConsumerLagMetricsHandlerTest {

    private final DataPipelineMetricsRegistry registry = mock(DataPipelineMetricsRegistry.class);
    private final AMetricAggregator<?> consumerLag = mock(AMetricAggregator.class);
    private final MessageConsumerLagMetricsHandler handler = new MessageConsumerLagMetricsHandler(registry);
    private final Identifier partition = Identifier.newBuilder().setTypeId("dp:kafkaTopicPartition").setId("p-0").build();

    @BeforeEach
    void acceptPartition() {
        // Stubbed for exactly this set. Any other set of types gets the mock's default false, so
        // the handler must ask for consumer lag alone.
        when(registry.acceptMeasurementTypes(partition, Set.of(CONSUMER_LAG.getId()))).thenReturn(true);
        when(registry.getAggregator(partition, CONSUMER_LAG.getId())).thenReturn(consumerLag);
    }

    /**
     * Builds a payload with only the lag amount set, so the handler has nothing else to report.
     */
    private static DataPipelineAgentPayload lag(long amount) {
        DataPipelineAgentPayload payload = new DataPipelineAgentPayload();
        payload.setLagAmount(amount);
        return payload;
    }

    @Test
    void reportsPositiveLag() {
        handler.reportMetrics(partition, lag(12));

        verify(consumerLag).reportNumber(12);
    }

    @Test
    void skipsZeroAndNegativeLag() {
        handler.reportMetrics(partition, lag(0));
        handler.reportMetrics(partition, lag(-5));

        // Both 0 and -5 were passed, so the handler skips any lag that is not above zero.
        verifyNoInteractions(consumerLag);
    }
}
