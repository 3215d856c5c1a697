/*
 * Feeds a payload's consumer lag into the consumer-lag aggregator of a monitored object. The base
 * class first asks the registry to accept the single measurement type from
 * getRequiredMeasurementTypeIds. Only then does it call reportMeasurementValues, which reports
 * only a positive lag.
 */
package com.fenvetra.datapipeline.agent.metric.handler;

import com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricsRegistry;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.Set;

public class MessageConsumerLagMetricsHandler extends ADataPipelineMetricsHandler {

    private static final String LOGGER_NAME = DataPipelineAgentLogContext.DATA_PIPELINE_METRIC +
            MessageConsumerLagMetricsHandler.class.getSimpleName();

    private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_NAME);

    public MessageConsumerLagMetricsHandler(DataPipelineMetricsRegistry dataPipelineMetricsRegistry) {
        super(dataPipelineMetricsRegistry);
    }

    @Override
    public void reportMeasurementValues(Identifier monitoredObjectIdentifier,
                                           DataPipelineAgentPayload dataPipelineAgentPayload) {
        long consumerLag = dataPipelineAgentPayload.getLagAmount();
        // Zero, including a lag that was never set, and negative values are only logged at debug.
        // Example: lag 250 is reported as the single number 250, while lag 0 leaves the aggregator
        // untouched.
        if (consumerLag > 0L) {
            AMetricAggregator metricAggregator = getAggregator(monitoredObjectIdentifier,
                    DataPipelineMeasurementTypes.CONSUMER_LAG.getId());
            // A null aggregator from the registry skips reporting without any log.
            if (metricAggregator != null) {
                logger.debugParams(DataPipelineAgentLogId.DPA000063.getLogMessage(),
                        new Object[]{monitoredObjectIdentifier});
                metricAggregator.reportNumber(consumerLag);
            }
        } else {
            logger.debugParams(DataPipelineAgentLogId.DPA000062.getLogMessage(),
                    new Object[]{monitoredObjectIdentifier});
        }
    }

    @Override
    protected Set<String> getRequiredMeasurementTypeIds() {
        // Must name the same measurement type used in reportMeasurementValues, because acceptance
        // is checked against this set.
        return Collections.singleton(DataPipelineMeasurementTypes.CONSUMER_LAG.getId());
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
