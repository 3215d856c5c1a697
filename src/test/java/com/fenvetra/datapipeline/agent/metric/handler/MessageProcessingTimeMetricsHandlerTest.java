/*
 * Tests MessageProcessingTimeMetricsHandler against a mocked registry that accepts the partition
 * for processing time and returns a mocked aggregator. A one-message batch is reported as a single
 * number and a larger batch as a distribution. Batches with no payload, zero messages or a zero
 * sum report nothing.
 */
package com.fenvetra.datapipeline.agent.metric.handler;

import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricsRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_PROCESSING_TIME;
import static com.fenvetra.datapipeline.agent.metric.handler.MessagePayloads.batch;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

class MessageProcessingTimeMetricsHandlerTest {

    private final DataPipelineMetricsRegistry registry = mock(DataPipelineMetricsRegistry.class);
    private final AMetricAggregator<?> processingTime = mock(AMetricAggregator.class);
    private final MessageProcessingTimeMetricsHandler handler = new MessageProcessingTimeMetricsHandler(registry);
    private final Identifier partition = Identifier.newBuilder().setTypeId("dp:kafkaTopicPartition").setId("p-0").build();

    @BeforeEach
    void acceptPartition() {
        // Stubbed for exactly the processing-time set. Any other request gets the mock's default
        // false.
        when(registry.acceptMeasurementTypes(partition, Set.of(MESSAGE_PROCESSING_TIME.getId()))).thenReturn(true);
        when(registry.getAggregator(partition, MESSAGE_PROCESSING_TIME.getId())).thenReturn(processingTime);
    }

    @Test
    void reportsOneMessageAsNumberAndBatchAsDistribution() {
        // One message: its sum of 20 is reported with reportNumber.
        handler.reportMetrics(partition, batch(1, 0, 20, 20, 20));
        // Three messages are reported as a distribution with sum 60, count 3, min 10 and max 30.
        handler.reportMetrics(partition, batch(3, 0, 60, 10, 30));

        verify(processingTime).reportNumber(20);
        verify(processingTime).reportDistribution(60, 3, 10, 30);
        // Confirms that no batch was reported both ways.
        verifyNoMoreInteractions(processingTime);
    }

    @Test
    void skipsMissingPayloadAndZeroTotals() {
        // A payload without a message payload, then zero messages with a sum of 60, then three
        // messages with a sum of 0. All three are skipped.
        handler.reportMetrics(partition, new DataPipelineAgentPayload());
        handler.reportMetrics(partition, batch(0, 0, 60, 10, 30));
        handler.reportMetrics(partition, batch(3, 0, 0, 0, 0));

        verifyNoInteractions(processingTime);
    }
}
