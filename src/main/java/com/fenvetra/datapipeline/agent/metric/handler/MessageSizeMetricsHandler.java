/*
 * Reports message-size measurements for a monitored object, taken from the message payload of an
 * agent payload, into a metric aggregator. reportMeasurementValues drops payloads that have no
 * message data or no positive count and sum. reportMessageSize then sends either a single number
 * or a distribution. The handler declares average message size as its one required measurement
 * type and gives its logger to the base class.
 */
package com.fenvetra.datapipeline.agent.metric.handler;

import com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.common.MessagePayload;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricsRegistry;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.Set;

public class MessageSizeMetricsHandler extends ADataPipelineMetricsHandler {

    /**
     * The logger name is the metric log context prefix followed by this class's simple name, so
     * this handler's output can be told apart from other handlers'.
     */
    private static final String LOGGER_NAME =
            DataPipelineAgentLogContext.DATA_PIPELINE_METRIC + MessageSizeMetricsHandler.class.getSimpleName();
    private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_NAME);

    public MessageSizeMetricsHandler(DataPipelineMetricsRegistry dataPipelineMetricsRegistry) {
        super(dataPipelineMetricsRegistry);
    }

    @Override
    public void reportMeasurementValues(Identifier monitoredObjectIdentifier,
                                        DataPipelineAgentPayload dataPipelineAgentPayload) {
        MessagePayload messagePayload = dataPipelineAgentPayload.getMessagePayload();
        if (messagePayload == null) {
            // Without a message payload there is nothing to measure, so the call only logs the
            // identifier at debug level and returns.
            logger.debugParams(DataPipelineAgentLogId.DPA000058.getLogMessage(), new Object[]{monitoredObjectIdentifier});
            return;
        }
        logger.debugParams(DataPipelineAgentLogId.DPA000059.getLogMessage(), new Object[]{monitoredObjectIdentifier});
        // Both the message count and the summed size must be positive; a payload with 0 messages
        // or a sum of 0 reports nothing.
        if( messagePayload.getNumberOfMessages() > 0 && messagePayload.getSumOfMetricValues() > 0 )
        reportMessageSize(monitoredObjectIdentifier, messagePayload);
    }

    private void reportMessageSize(Identifier monitoredObjectIdentifier, MessagePayload messagePayload) {
        // The aggregator is found by the monitored object and the average-message-size type id;
        // when the lookup yields null, the measurement is dropped without a log entry.
        AMetricAggregator metricAggregator = getAggregator(monitoredObjectIdentifier,
                DataPipelineMeasurementTypes.AVERAGE_MESSAGE_SIZE.getId());
        if (metricAggregator != null) {
            // A single message is reported as a plain value: one message of 512 reports 512.
            if (messagePayload.getNumberOfMessages() == 1) {
                metricAggregator.reportNumber(messagePayload.getSumOfMetricValues());
            } else {
                // Several messages are reported as one distribution: messages of 100, 200 and 300
                // report sum 600, count 3, min 100, max 300.
                metricAggregator.reportDistribution(messagePayload.getSumOfMetricValues(),
                        messagePayload.getNumberOfMessages(), messagePayload.getMinOfMetricValues(),
                        messagePayload.getMaxOfMetricValues());
            }
        }
    }

    @Override
    protected Set<String> getRequiredMeasurementTypeIds() {
        return Collections.singleton(DataPipelineMeasurementTypes.AVERAGE_MESSAGE_SIZE.getId());
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
