/*
 * Tests MessageSizeMetricsHandler against a mocked registry that accepts the partition for average
 * message size and returns a mocked aggregator. A one-message batch is reported as a single number
 * and a larger batch as a distribution. Batches with no payload, zero messages or a zero sum
 * report nothing.
 */
package com.fenvetra.datapipeline.agent.metric.handler;

import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricsRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.AVERAGE_MESSAGE_SIZE;
import static com.fenvetra.datapipeline.agent.metric.handler.MessagePayloads.batch;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

class MessageSizeMetricsHandlerTest {

    private final DataPipelineMetricsRegistry registry = mock(DataPipelineMetricsRegistry.class);
    private final AMetricAggregator<?> messageSize = mock(AMetricAggregator.class);
    private final MessageSizeMetricsHandler handler = new MessageSizeMetricsHandler(registry);
    private final Identifier partition = Identifier.newBuilder().setTypeId("dp:kafkaTopicPartition").setId("p-0").build();

    @BeforeEach
    void acceptPartition() {
        // Only this exact single-type set is accepted. Any other set gets the mock's default
        // false.
        when(registry.acceptMeasurementTypes(partition, Set.of(AVERAGE_MESSAGE_SIZE.getId()))).thenReturn(true);
        when(registry.getAggregator(partition, AVERAGE_MESSAGE_SIZE.getId())).thenReturn(messageSize);
    }

    @Test
    void reportsOneMessageAsNumberAndBatchAsDistribution() {
        // One message: its sum of 80 is reported with reportNumber.
        handler.reportMetrics(partition, batch(1, 0, 80, 80, 80));
        // Three messages are reported as a distribution with sum 300, count 3, min 50 and max 150.
        handler.reportMetrics(partition, batch(3, 0, 300, 50, 150));

        verify(messageSize).reportNumber(80);
        verify(messageSize).reportDistribution(300, 3, 50, 150);
        // Confirms that neither batch was reported in a second way.
        verifyNoMoreInteractions(messageSize);
    }

    @Test
    void skipsMissingPayloadAndZeroTotals() {
        handler.reportMetrics(partition, new DataPipelineAgentPayload());
        handler.reportMetrics(partition, batch(0, 0, 300, 50, 150));
        handler.reportMetrics(partition, batch(3, 0, 0, 0, 0));

        verifyNoInteractions(messageSize);
    }
}
