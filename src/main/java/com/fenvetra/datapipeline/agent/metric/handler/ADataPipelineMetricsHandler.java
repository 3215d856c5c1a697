package com.fenvetra.datapipeline.agent.metric.handler;

import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricsRegistry;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Set;

/**
 * Base class for one metric target: it checks that the monitored object accepts every measurement
 * type the handler needs, then hands the payload to the subclass.
 */
public abstract class ADataPipelineMetricsHandler {

    private final DataPipelineMetricsRegistry dataPipelineMetricsRegistry;

    public ADataPipelineMetricsHandler(DataPipelineMetricsRegistry dataPipelineMetricsRegistry) {
        this.dataPipelineMetricsRegistry = dataPipelineMetricsRegistry;
    }

    public void reportMetrics(Identifier monitoredObjectIdentifier,
                              DataPipelineAgentPayload dataPipelineAgentPayload) {
        // When the monitored object does not accept the required types, the handler only writes a
        // trace line and reports nothing for this payload.
        if (!acceptMonitoredObject(monitoredObjectIdentifier)) {
            getLogger().trace(String.format(DataPipelineAgentLogId.DPA000065.getLogMessage(),
                    monitoredObjectIdentifier));
            return;
        }
        reportMeasurementValues(monitoredObjectIdentifier, dataPipelineAgentPayload);
    }

    /**
     * Determines whether a monitored object is accepted (all required measurement types are available) or not.
     * @param monitoredObjectIdentifier the {@link Identifier}
     * @return a value indicating whether the monitored object is accepted or not.
     */
    protected boolean acceptMonitoredObject(Identifier monitoredObjectIdentifier) {
        // Each subclass supplies its own required types, so the check covers exactly the
        // measurement types that handler may write to.
        return dataPipelineMetricsRegistry.acceptMeasurementTypes(monitoredObjectIdentifier,
                getRequiredMeasurementTypeIds());
    }

    /**
     * Accesses the Aggregator for a given monitored object and measurementTypeId.
     * @param monitoredObjectIdentifier the {@link Identifier}
     * @param measurementTypeId the measurement type id
     * @return the {@link AMetricAggregator}
     */
    protected AMetricAggregator getAggregator(Identifier monitoredObjectIdentifier,
                                                     String measurementTypeId) {
        // May return null; every subclass checks for null before reporting.
        return dataPipelineMetricsRegistry.getAggregator(monitoredObjectIdentifier, measurementTypeId);
    }

    protected abstract void reportMeasurementValues(Identifier monitoredObjectIdentifier,
                                                    DataPipelineAgentPayload dataPipelineAgentPayload);
    protected abstract Set<String> getRequiredMeasurementTypeIds();
    protected abstract IADLogger getLogger();
}
