/*
 * Reports message processing time from the payload's MessagePayload batch counters: sum, count,
 * min and max. It does not read processingTimeInMillis. After the base-class acceptance check,
 * reportMeasurementValues rejects a null payload and requires a positive count and a positive sum.
 * reportMessageProcessingTime then reports either a single number or a distribution.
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

public class MessageProcessingTimeMetricsHandler extends ADataPipelineMetricsHandler {

    private static final String LOGGER_NAME = DataPipelineAgentLogContext.DATA_PIPELINE_METRIC +
            MessageProcessingTimeMetricsHandler.class.getSimpleName();

    private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_NAME);

    public MessageProcessingTimeMetricsHandler(DataPipelineMetricsRegistry dataPipelineMetricsRegistry) {
        super(dataPipelineMetricsRegistry);
    }

    @Override
    public void reportMeasurementValues(Identifier monitoredObjectIdentifier,
                                           DataPipelineAgentPayload dataPipelineAgentPayload) {
        MessagePayload messagePayload = dataPipelineAgentPayload.getMessagePayload();
        // A missing batch is logged at debug and nothing is reported.
        if (messagePayload == null) {
            logger.debugParams(DataPipelineAgentLogId.DPA000084.getLogMessage(),
                    new Object[]{monitoredObjectIdentifier});
            return;
        } else {
            logger.debugParams(DataPipelineAgentLogId.DPA000061.getLogMessage(),
                    new Object[]{monitoredObjectIdentifier});
        }

        // Both the count and the sum must be positive. For example, 3 messages with sum 0 report
        // nothing, and 0 messages report nothing.
        if (messagePayload.getNumberOfMessages() > 0L && messagePayload.getSumOfMetricValues() > 0L) {
            reportMessageProcessingTime(monitoredObjectIdentifier, messagePayload);
        }
    }

    private void reportMessageProcessingTime(Identifier monitoredObjectIdentifier, MessagePayload messagePayload) {
        AMetricAggregator metricAggregator = getAggregator(monitoredObjectIdentifier,
                DataPipelineMeasurementTypes.MESSAGE_PROCESSING_TIME.getId());
        // A null aggregator skips reporting silently.
        if (metricAggregator != null) {
            logger.debugParams(DataPipelineAgentLogId.DPA000061.getLogMessage(),
                    new Object[]{monitoredObjectIdentifier});
            // With one message the sum is that message's value: count 1 and sum 40 give
            // reportNumber(40). Otherwise the arguments go in the order sum, count, min, max:
            // count 3, sum 90, min 20, max 40 give reportDistribution(90, 3, 20, 40).
            if (messagePayload.getNumberOfMessages() == 1) {
                metricAggregator.reportNumber(messagePayload.getSumOfMetricValues());
            } else {
                metricAggregator.reportDistribution(messagePayload.getSumOfMetricValues(),
                        messagePayload.getNumberOfMessages(),
                        messagePayload.getMinOfMetricValues(),
                        messagePayload.getMaxOfMetricValues());
            }
        }
    }

    @Override
    protected Set<String> getRequiredMeasurementTypeIds() {
        // Acceptance by the base class depends on this single id, so it must match the aggregator
        // id used above.
        return Collections.singleton(DataPipelineMeasurementTypes.MESSAGE_PROCESSING_TIME.getId());
    }
    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
