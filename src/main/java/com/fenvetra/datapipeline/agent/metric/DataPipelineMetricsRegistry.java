/*
 * Decides which monitored objects the agent tracks, entities as given and interaction heads or
 * tails built from an interaction id, by checking whether the schema mapper lists any measurement
 * types for the object's type id. Each decision is cached per Identifier in a bounded concurrent
 * map. On the first acceptance the registry asks the MetricAggregatorFactory to create an
 * aggregator for each measurement type. Callers accept an object through one of the acceptAndGet
 * methods before fetching aggregators by monitored object and measurement type id, because
 * getAggregator only looks aggregators up and never creates them.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.agent.metricgeneration.MetricIdentifier;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.agent.metricgeneration.exceptions.MetricUnavailableException;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentConstants;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Set;

/**
 * A registry to maintain and keep track of monitored objects and measurement types (i.e. metrics) that the agent has encountered so far.
 * A monitored object will be monitored only if its monitored object type has at least one metric associated with it.
 *
 * <p>The number of tracked monitored objects is bounded by {@link #getMaxObjectsToBeMonitored()}.
 */
public class DataPipelineMetricsRegistry {
    private static final String CLASS_NAME = DataPipelineMetricsRegistry.class.getSimpleName();
    private static final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_METRIC + CLASS_NAME);

    private final DataPipelineMeasurementSchemaMapper dataPipelineMeasurementSchemaMapper;
    private final MetricAggregatorFactory metricAggregatorFactory;
    /**
     * Holds the accept or reject decision per identifier. A stored false is returned as-is, so a
     * rejected object is not re-checked against the schema mapper until resetMonitoredObjects
     * clears the map.
     */
    private final ADConcurrentHashMap<Identifier, Boolean> monitoredObjectMap;

    public DataPipelineMetricsRegistry(DataPipelineMeasurementSchemaMapper dataPipelineMeasurementSchemaMapper,
                                       MetricAggregatorFactory metricAggregatorFactory) {
        this.dataPipelineMeasurementSchemaMapper = dataPipelineMeasurementSchemaMapper;
        this.metricAggregatorFactory = metricAggregatorFactory;
        // Capacity comes from MAX_MONITORED_OBJECTS; the service name and limit label are passed
        // through to the bounded map.
        monitoredObjectMap = new BoundedConcurrentHashMap<>(getMaxObjectsToBeMonitored(),
                DataPipelineAgentConstants.SERVICE_NAME,
                "DataPipelineRegistry-monitoredObjects-limit");
    }

    /**
     * The entity identifier itself becomes the monitored object identifier; null means its type
     * has no measurement types.
     */
    public Identifier acceptAndGetMonitoredObjectIdentifierForEntity(Identifier entityIdentifier) {
        if (acceptAndInitMonitoredObject(entityIdentifier)) {
            return entityIdentifier;
        }
        return null;
    }

    public Identifier acceptAndGetMonitoredObjectIdentifierForInteraction(String interactionId, DataPipelineInteractionTypes dataPipelineInteractionType, boolean isHead) {
        // The head or tail metric object type id becomes the type id and the interaction id
        // becomes the id, so the head and tail of one interaction are two separate monitored
        // objects.
        String monitoredObjectTypeId = isHead ? dataPipelineInteractionType.getHeadMetricObjectTypeId() : dataPipelineInteractionType.getTailMetricObjectTypeId();
        Identifier identifier = Identifier.newBuilder()
                .setTypeId(monitoredObjectTypeId)
                .setId(interactionId)
                .build();
        if (acceptAndInitMonitoredObject(identifier)) {
            return identifier;
        }
        return null;
    }

    /**
     * Returns null and logs an error in two cases: the measurement type id has no definition, or
     * the factory holds no aggregator. The second case can occur when the factory was at capacity
     * during acceptance and handed out its dummy without registering it.
     */
    public AMetricAggregator getAggregator(Identifier monitoredObjectIdentifier, String measurementTypeId) {
        MetricIdentifier metricIdentifier = getMetricIdentifier(monitoredObjectIdentifier, measurementTypeId);
        if (metricIdentifier != null) {
            try {
                return (AMetricAggregator) metricAggregatorFactory.getAggregator(metricIdentifier);
            } catch (MetricUnavailableException e) {
                logger.error(String.format(DataPipelineAgentLogId.DPA000037.getLogMessage(), measurementTypeId, monitoredObjectIdentifier.toString()), e);
                return null;
            }
        }
        logger.error(String.format(DataPipelineAgentLogId.DPA000036.getLogMessage(), measurementTypeId, monitoredObjectIdentifier.toString()));
        return null;
    }

    /**
     * Returns {@code true} if the MonitoredObjectIdentifier has all the provided MeasurementTypes.
     */
    public boolean acceptMeasurementTypes(Identifier monitoredObjectIdentifier, Set<String> measurementTypeIds) {
        // An empty measurementTypeIds set passes the loop untouched and yields true.
        Set<String> allowedMeasurementTypeIds = dataPipelineMeasurementSchemaMapper.getMeasurementsForMonitoredObject(monitoredObjectIdentifier.getTypeId(), logger);

        // Reject if any of the measurement type ids isn't associated with this monitored object type
        for (String typeId : measurementTypeIds) {
            if (!allowedMeasurementTypeIds.contains(typeId)) {
                return false;
            }
        }
        return true;
    }

    private boolean acceptAndInitMonitoredObject(Identifier identifier) {
        // Cached decisions, including false, short-circuit before any schema lookup or aggregator
        // creation.
        Boolean accepted = monitoredObjectMap.get(identifier);
        if (accepted != null) {
            return accepted;
        }

        // Check that there's atleast one measurement associated with the monitored object type
        boolean accept = acceptAndInitAggregatorsForMonitoredObject(identifier);
        // Both outcomes are stored, so each identifier is evaluated once until the map is reset.
        monitoredObjectMap.put(identifier, accept);
        return accept;
    }

    private int getMaxObjectsToBeMonitored() {
        return DataPipelineAgentConstants.MAX_MONITORED_OBJECTS;
    }

    /**
     * Returns true whenever the type has at least one measurement type. This holds even if some of
     * those types lack a definition, which only logs a warning, or if the factory returns its
     * dummy at capacity.
     */
    private boolean acceptAndInitAggregatorsForMonitoredObject(Identifier identifier) {
        Set<String> measurementTypeIds = dataPipelineMeasurementSchemaMapper.getMeasurementsForMonitoredObject(identifier.getTypeId(), logger);
        if (measurementTypeIds.isEmpty()) {
            return false;
        }

        // Populate the aggregatorFactory
        for (String measurementTypeId : measurementTypeIds) {
            MetricIdentifier metricIdentifier = getMetricIdentifier(identifier, measurementTypeId);
            if (metricIdentifier != null) {
                // Precaution: ensure that there are aggregators for all the measurements
                metricAggregatorFactory.safeGetAggregator(metricIdentifier);
            } else {
                logger.warn(String.format(DataPipelineAgentLogId.DPA000041.getLogMessage(), measurementTypeId));
            }
        }
        return true;
    }

    @VisibleForTesting
    MetricIdentifier getMetricIdentifier(Identifier identifier, String measurementTypeId) {
        DataPipelineMeasurementTypes measurementType = dataPipelineMeasurementSchemaMapper.getMeasurementTypeDefinition(measurementTypeId);
        if (measurementType != null) {
            // The category comes from the measurement type definition; when the mapper has no
            // definition for the id, this returns null.
            return new MetricIdentifier(identifier, measurementTypeId, measurementType.getCategory().getCategory());
        }
        return null;
    }

    public void resetMonitoredObjects() {
        // Clears only the cached decisions; aggregators already registered in the factory stay
        // there.
        monitoredObjectMap.clear();
    }

    @VisibleForTesting
    ADConcurrentHashMap<Identifier, Boolean> getMonitoredObjects() {
        return monitoredObjectMap;
    }
}
