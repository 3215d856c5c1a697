/*
 * Reports a payload's message counts into either the success-rate or the error-rate aggregator of
 * a monitored object. The base class requires the registry to accept both measurement types before
 * anything runs, even though each report touches only one of them. reportMeasurementValues rejects
 * a null batch, then picks exactly one path per payload.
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

import java.util.HashSet;
import java.util.Set;

public class MessageRateMetricsHandler extends ADataPipelineMetricsHandler {

    private static final String LOGGER_NAME = DataPipelineAgentLogContext.DATA_PIPELINE_METRIC
            + MessageRateMetricsHandler.class.getSimpleName();

    private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_NAME);

    public MessageRateMetricsHandler(DataPipelineMetricsRegistry dataPipelineMetricsRegistry) {
        super(dataPipelineMetricsRegistry);
    }

    @Override
    public void reportMeasurementValues(Identifier monitoredObjectIdentifier,
                                           DataPipelineAgentPayload dataPipelineAgentPayload) {
        MessagePayload messagePayload = dataPipelineAgentPayload.getMessagePayload();
        // A null batch is logged at debug and the method returns before either rate is touched.
        if (messagePayload == null) {
            logger.debugParams(DataPipelineAgentLogId.DPA000049.getLogMessage(),
                    new Object[]{monitoredObjectIdentifier});
            return;
        }
        logger.debugParams(DataPipelineAgentLogId.DPA000050.getLogMessage(), new Object[]{monitoredObjectIdentifier});

        // The two paths are exclusive. Any errors report only the error count and ignore the
        // message count: errors 2 with messages 10 send 2 to the error rate and nothing to the
        // success rate. With errors 0 and messages 10, the success rate gets 10.
        if (messagePayload.getNumberOfErrors() > 0L) {
            reportError(monitoredObjectIdentifier, messagePayload.getNumberOfErrors());
        } else {
            // There is no positive check here, unlike the other handlers: a batch with 0 errors
            // and 0 messages still reports 0 to the success rate.
            reportMessageRate(monitoredObjectIdentifier, messagePayload.getNumberOfMessages());
        }
    }

    private void reportMessageRate(Identifier monitoredObjectIdentifier, long numberOfMessages) {
        AMetricAggregator metricAggregator = getAggregator(monitoredObjectIdentifier,
                DataPipelineMeasurementTypes.MESSAGE_SUCCESS_RATE.getId());
        // A null aggregator skips reporting silently.
        if (metricAggregator != null) {
            metricAggregator.reportNumber(numberOfMessages);
        }
    }

    private void reportError(Identifier monitoredObjectIdentifier, long numberOfErrors) {
        AMetricAggregator metricAggregator = getAggregator(monitoredObjectIdentifier,
                DataPipelineMeasurementTypes.MESSAGE_ERROR_RATE.getId());
        // Same silent skip as for the success rate when no aggregator is returned.
        if (metricAggregator != null) {
            metricAggregator.reportNumber(numberOfErrors);
        }
    }

    @Override
    protected Set<String> getRequiredMeasurementTypeIds() {
        // A new set is built on each call. Both ids must be accepted, or the base class reports
        // neither rate.
        Set<String> measurementTypes = new HashSet<>();
        measurementTypes.add(DataPipelineMeasurementTypes.MESSAGE_SUCCESS_RATE.getId());
        measurementTypes.add(DataPipelineMeasurementTypes.MESSAGE_ERROR_RATE.getId());
        return measurementTypes;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
