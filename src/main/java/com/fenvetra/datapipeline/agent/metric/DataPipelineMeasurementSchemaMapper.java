/*
 * Holds two lookup tables, built once from the model enums, and answers queries against them:
 * which measurement type ids belong to a monitored object type, which measurement type definition
 * goes with an id, and which metric aggregator fits that definition. The constructor fills both
 * maps and no method writes to them afterwards, so lookups see the same contents for the object's
 * whole lifetime. getAggregator relies on getMeasurementTypeDefinition and picks the aggregator
 * from the definition's category and content type. For unknown ids or unsupported pairs it falls
 * back to the shared DummyMetricAggregator instance.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.datapipeline.model.entity.DataPipelineEntityTypes;
import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes;
import com.appdynamics.datapipeline.model.measurement.MeasurementCategory;
import com.appdynamics.datapipeline.model.measurement.MeasurementContentType;
import com.fenvetra.agent.metricgeneration.MetricType;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.types.AverageLongMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.types.DummyMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.types.GaugeLongMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.types.SumLongMetricAggregator;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This map warehouses metadata related to metricIds - including type, etc.,
 * which is used by the DataPipeline Agent in order to be able to properly
 * emit values associated with metric keys.
 */
public class DataPipelineMeasurementSchemaMapper {

    /**
     * Keys are monitored object type ids taken from entity types and from the head and tail ends
     * of interaction types; each value holds the measurement type ids that type carries.
     */
    private final Map<String, Set<String>> metadataMeasurementsTypeMap;
    private final Map<String, DataPipelineMeasurementTypes> measurementTypeMap;

    public DataPipelineMeasurementSchemaMapper() {
        metadataMeasurementsTypeMap = new HashMap<>();
        measurementTypeMap = new HashMap<>();
        // Both maps must be assigned before these calls, since the two init methods write into
        // them.
        initMetadataMeasurementsTypes();
        initMeasurementTypes();
    }

    /**
     * Returns all measurement types related to the query-ed MO Type
     *
     * @param monitoredObjectTypeId
     * @param logger
     * @return Set of measurementType ids, or an empty set if MO Type not found
     */
    public Set<String> getMeasurementsForMonitoredObject(String monitoredObjectTypeId, IADLogger logger) {
        // An unknown type is logged and answered with an immutable empty set, so callers can
        // iterate the result without a null check.
        if (!this.metadataMeasurementsTypeMap.containsKey(monitoredObjectTypeId)) {
            logger.warn(String.format(DataPipelineAgentLogId.DPA000043.getLogMessage(), monitoredObjectTypeId));
            return Collections.emptySet();
        }
        return this.metadataMeasurementsTypeMap.get(monitoredObjectTypeId);
    }

    /**
     * Returns the schema for the Measurement Type
     *
     * @param measurementTypeId
     * @return measurement type schema
     */
    public DataPipelineMeasurementTypes getMeasurementTypeDefinition(String measurementTypeId) {
        return measurementTypeMap.get(measurementTypeId);
    }

    /**
     * Returns the aggregator for this measurement type
     *
     * @param measurementTypeId
     * @param logger
     * @return the metric aggregator
     */
    public AMetricAggregator getAggregator(String measurementTypeId, IADLogger logger) {
        final DataPipelineMeasurementTypes measurementType = getMeasurementTypeDefinition(measurementTypeId);
        if (measurementType == null) {
            logger.warn(String.format(DataPipelineAgentLogId.DPA000041.getLogMessage(), measurementTypeId));
            return DummyMetricAggregator.getInstance();
        }
        final MeasurementCategory category = measurementType.getCategory();
        final MeasurementContentType contentType = measurementType.getContentType();

        // Checked in order: GAUGE with NUMBER_LONG or DISTRIBUTION_LONG gives a gauge aggregator
        // of the matching metric type; METER with DISTRIBUTION_LONG averages; RATE with either
        // content type, and COUNTER with NUMBER_LONG, sum. For example, METER with NUMBER_LONG
        // matches no branch and reaches the warning at the end.
        if (category.equals(MeasurementCategory.GAUGE)) {
            if (contentType.equals(MeasurementContentType.NUMBER_LONG)) {
                return new GaugeLongMetricAggregator(MetricType.NUMBER_LONG);
            }
            if (contentType.equals(MeasurementContentType.DISTRIBUTION_LONG)) {
                return new GaugeLongMetricAggregator(MetricType.DISTRIBUTION_LONG);
            }
        }

        if (category.equals(MeasurementCategory.METER)) {
            if (contentType.equals(MeasurementContentType.DISTRIBUTION_LONG)) {
                return new AverageLongMetricAggregator();
            }
        }

        if (category.equals(MeasurementCategory.RATE)) {
            if (contentType.equals(MeasurementContentType.NUMBER_LONG)) {
                return new SumLongMetricAggregator(MetricType.NUMBER_LONG);
            }
            if (contentType.equals(MeasurementContentType.DISTRIBUTION_LONG)) {
                return new SumLongMetricAggregator(MetricType.DISTRIBUTION_LONG);
            }
        }

        if (category.equals(MeasurementCategory.COUNTER)) {
            if (contentType.equals(MeasurementContentType.NUMBER_LONG)) {
                return new SumLongMetricAggregator(MetricType.NUMBER_LONG);
            }
        }

        // Reached for any category and content type pair not handled above, so callers get the
        // dummy instance and never null.
        logger.warn(String.format(DataPipelineAgentLogId.DPA000042.getLogMessage(), measurementTypeId));
        return DummyMetricAggregator.getInstance();
    }

    private void initMetadataMeasurementsTypes() {
        for (final DataPipelineEntityTypes val : DataPipelineEntityTypes.values()) {
            // Each set is a fresh HashSet copied from the enum's list, so a duplicated measurement
            // id collapses to one entry.
            metadataMeasurementsTypeMap.put(val.getTypeId(), new HashSet<>(val.getDataPipelineMeasurementTypes()));
        }
        for (final DataPipelineInteractionTypes val : DataPipelineInteractionTypes.values()) {
            // Interaction types register both end types. If an id is already present from an
            // entity type or an earlier interaction, put replaces its set and does not merge the
            // two.
            metadataMeasurementsTypeMap.put(val.getHeadMetricObjectTypeId(), new HashSet<>(val.getHeadMeasurementTypes()));
            metadataMeasurementsTypeMap.put(val.getTailMetricObjectTypeId(), new HashSet<>(val.getTailMeasurementTypes()));
        }
    }

    private void initMeasurementTypes() {
        for (final DataPipelineMeasurementTypes val : DataPipelineMeasurementTypes.values()) {
            // Keyed by getId; if two constants shared an id, the one iterated later would win.
            measurementTypeMap.put(val.getId(), val);
        }
    }
}
