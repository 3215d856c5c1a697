/*
 * Tests MessageRateMetricsHandler against a mocked registry. A batch with errors reports the error
 * count only on the error-rate aggregator. A batch without errors reports the message count only
 * on the success-rate aggregator. Nothing is reported unless the registry accepts both rate types
 * or when the payload carries no message payload.
 */
package com.fenvetra.datapipeline.agent.metric.handler;

import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricsRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_ERROR_RATE;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_SUCCESS_RATE;
import static com.fenvetra.datapipeline.agent.metric.handler.MessagePayloads.batch;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class MessageRateMetricsHandlerTest {

    private final DataPipelineMetricsRegistry registry = mock(DataPipelineMetricsRegistry.class);
    private final AMetricAggregator<?> successRate = mock(AMetricAggregator.class);
    private final AMetricAggregator<?> errorRate = mock(AMetricAggregator.class);
    private final MessageRateMetricsHandler handler = new MessageRateMetricsHandler(registry);
    private final Identifier partition = Identifier.newBuilder().setTypeId("dp:kafkaTopicPartition").setId("p-0").build();

    @BeforeEach
    void provideAggregators() {
        // The aggregators are stubbed for every test but acceptance is not, so the last test can
        // run once before the partition is accepted.
        when(registry.getAggregator(partition, MESSAGE_SUCCESS_RATE.getId())).thenReturn(successRate);
        when(registry.getAggregator(partition, MESSAGE_ERROR_RATE.getId())).thenReturn(errorRate);
    }

    private void acceptPartition() {
        // The handler asks for both rate types as one set, and only that exact set is answered
        // with true.
        when(registry.acceptMeasurementTypes(partition, Set.of(MESSAGE_SUCCESS_RATE.getId(), MESSAGE_ERROR_RATE.getId())))
                .thenReturn(true);
    }

    @Test
    void reportsErrorsOnErrorRateOnly() {
        acceptPartition();

        // Ten messages with two errors: only the error rate receives 2. The success rate does not
        // receive the remaining 8.
        handler.reportMetrics(partition, batch(10, 2, 0, 0, 0));

        verify(errorRate).reportNumber(2);
        verifyNoInteractions(successRate);
    }

    @Test
    void reportsMessagesOnSuccessRateWithoutErrors() {
        acceptPartition();

        // With no errors, the success rate receives the full message count of 10.
        handler.reportMetrics(partition, batch(10, 0, 0, 0, 0));

        verify(successRate).reportNumber(10);
        verifyNoInteractions(errorRate);
    }

    @Test
    void reportsNothingWithoutPayloadOrForObjectLackingRates() {
        // Not accepted yet: the registry answers false for the required rate types.
        handler.reportMetrics(partition, batch(10, 2, 0, 0, 0));
        acceptPartition();
        // Even after acceptance, a payload without a message payload reports nothing.
        handler.reportMetrics(partition, new DataPipelineAgentPayload());

        verifyNoInteractions(successRate, errorRate);
    }
}
