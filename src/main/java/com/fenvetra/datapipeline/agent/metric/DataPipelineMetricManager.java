/*
 * Routes a payload to one handler per requested metric target for a single monitored object. There
 * are two entry points: one takes an entity Identifier, the other an interaction id with its type
 * and a head or tail flag. Each asks the shared registry for a monitored-object Identifier, and
 * only a non-null result reaches reportMetrics. The constructor builds one handler per
 * MetricTarget, all sharing the same registry. Each handler then checks with that registry that
 * its required measurement types are accepted before it feeds any aggregator.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.common.MetricTarget;
import com.fenvetra.datapipeline.agent.metric.handler.ADataPipelineMetricsHandler;
import com.fenvetra.datapipeline.agent.metric.handler.MessageConsumerLagMetricsHandler;
import com.fenvetra.datapipeline.agent.metric.handler.MessageProcessingTimeMetricsHandler;
import com.fenvetra.datapipeline.agent.metric.handler.MessageRateMetricsHandler;
import com.fenvetra.datapipeline.agent.metric.handler.MessageSizeMetricsHandler;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class DataPipelineMetricManager {

    /**
     * Metric log context prefix plus the simple class name. Every handler class builds its own
     * logger name the same way.
     */
    private static final String LOGGER_NAME = DataPipelineAgentLogContext.DATA_PIPELINE_METRIC
            + DataPipelineMetricManager.class.getSimpleName();

    private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_NAME);

    /**
     * Passed to all four handlers as well. Here it is used only to resolve monitored-object
     * identifiers, and the handlers use it for acceptance checks and aggregators.
     */
    private final DataPipelineMetricsRegistry dataPipelineMetricsRegistry;

    /**
     * Filled only in the constructor and only read afterwards, in reportMetrics.
     */
    private final Map<MetricTarget, ADataPipelineMetricsHandler> dataPipelineMetricsHandlers =
            new EnumMap<>(MetricTarget.class);

    public DataPipelineMetricManager(DataPipelineMetricsRegistry dataPipelineMetricsRegistry) {
        this.dataPipelineMetricsRegistry = dataPipelineMetricsRegistry;
        // Registers a handler for each of the four MetricTarget constants. A new constant must
        // also be registered here; otherwise map lookup returns null for it and reportMetrics
        // fails when it calls that handler.
        dataPipelineMetricsHandlers.put(MetricTarget.MESSAGE_RATE,
                new MessageRateMetricsHandler(dataPipelineMetricsRegistry));
        dataPipelineMetricsHandlers.put(MetricTarget.MESSAGE_SIZE,
                new MessageSizeMetricsHandler(dataPipelineMetricsRegistry));
        dataPipelineMetricsHandlers.put(MetricTarget.MESSAGE_PROCESSING_TIME,
                new MessageProcessingTimeMetricsHandler(dataPipelineMetricsRegistry));
        dataPipelineMetricsHandlers.put(MetricTarget.MESSAGE_CONSUMER_LAG,
                new MessageConsumerLagMetricsHandler(dataPipelineMetricsRegistry));
    }

    /**
     * Reports metrics for Entity Identifier, from a DataPipeline Agent Payload communication and the set of Metric
     * targets that should be reported.
     *
     * @param entityIdentifier The Entity Identifier for the payload originator.
     * @param dataPipelineAgentPayload The {@link DataPipelineAgentPayload}
     * @param metricTargets The {@link MetricTarget}
     */
    public void reportMetricsForEntity(Identifier entityIdentifier,
                                         DataPipelineAgentPayload dataPipelineAgentPayload,
                                         Set<MetricTarget> metricTargets ) {
        // A null identifier logs a warning and reports nothing. The registry is not consulted.
        if (entityIdentifier != null) {
            Identifier monitoredObjectIdentifier = dataPipelineMetricsRegistry.
                    acceptAndGetMonitoredObjectIdentifierForEntity(entityIdentifier);
            // A null result from the registry means no monitored object was resolved. The
            // identifier is logged as a warning and no handler runs.
            if (monitoredObjectIdentifier != null) {
                reportMetrics(monitoredObjectIdentifier, dataPipelineAgentPayload, metricTargets);
            } else {
                logger.warn(String.format(DataPipelineAgentLogId.DPA000047.getLogMessage(), entityIdentifier));
            }
        } else {
            logger.warn(DataPipelineAgentLogId.DPA000044.getLogMessage());
        }
    }

    /**
     * Reports metrics for Interaction identifier, a flag whether the Interaction is head or tail, from a DataPipeline
     * Agent Payload communication and the set of Metric targets that should be reported.
     *
     * @param interactionId The Interaction identifier.
     * @param dataPipelineInteractionType The type of DataPipeline interaction
     * @param isHead Whether the interaction is the head of a communication, or it's not
     * @param dataPipelineAgentPayload The {@link DataPipelineAgentPayload}
     * @param metricTargets The {@link MetricTarget}
     */
    public void reportMetricsForInteraction(String interactionId,
                                         DataPipelineInteractionTypes dataPipelineInteractionType,
                                         boolean isHead,
                                         DataPipelineAgentPayload dataPipelineAgentPayload,
                                         Set<MetricTarget> metricTargets ) {
        // Same guard pattern as the entity path. The type and the isHead flag go to the registry
        // together with the id.
        if (interactionId != null) {
            Identifier monitoredObjectIdentifier = dataPipelineMetricsRegistry
                    .acceptAndGetMonitoredObjectIdentifierForInteraction(interactionId, dataPipelineInteractionType,
                            isHead);
            if (monitoredObjectIdentifier != null) {
                reportMetrics(monitoredObjectIdentifier, dataPipelineAgentPayload, metricTargets);
            } else {
                // The warning says which end, "head" or "tail", failed to resolve for this
                // interaction id.
                logger.warn(String.format(DataPipelineAgentLogId.DPA000048.getLogMessage(), isHead ? "head" : "tail",
                        interactionId));
            }
        } else {
            logger.warn(DataPipelineAgentLogId.DPA000045.getLogMessage());
        }
    }

    /**
     * Shared by both entry points once an identifier has resolved. metricTargets must be non-null.
     * Each handler decides on its own, through its acceptance check, whether to report. Example:
     * with targets {MESSAGE_RATE, MESSAGE_CONSUMER_LAG} and lagAmount 0, the rate handler may
     * report a count while the lag handler only logs.
     */
    private void reportMetrics(Identifier monitoredObjectIdentifier,
                               DataPipelineAgentPayload dataPipelineAgentPayload,
                               Set<MetricTarget> metricTargets) {
        for (MetricTarget metricTarget : metricTargets) {
            dataPipelineMetricsHandlers.get(metricTarget)
                    .reportMetrics(monitoredObjectIdentifier, dataPipelineAgentPayload);
        }
        // Logged after all handlers ran, whether or not each one actually reported anything.
        logger.debugParams(DataPipelineAgentLogId.DPA000046.getLogMessage(),
                new Object[]{monitoredObjectIdentifier, metricTargets});
    }
}
