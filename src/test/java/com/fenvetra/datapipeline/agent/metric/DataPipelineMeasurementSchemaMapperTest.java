/*
 * Checks DataPipelineMeasurementSchemaMapper against the whole measurement catalogue. Each
 * measurement type must get the aggregator its category and content type imply, as restated by
 * expectedAggregator. Its aggregate must carry the metric type named like its content type.
 * Unknown ids get the shared dummy aggregator and an empty measurement set.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.datapipeline.model.entity.DataPipelineEntityTypes;
import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes;
import com.appdynamics.datapipeline.model.measurement.MeasurementCategory;
import com.appdynamics.datapipeline.model.measurement.MeasurementContentType;
import com.fenvetra.agent.metricgeneration.GenericRawMetricValue;
import com.fenvetra.agent.metricgeneration.MetricType;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.types.AverageLongMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.types.DummyMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.types.GaugeLongMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.types.SumLongMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

class DataPipelineMeasurementSchemaMapperTest {

    private final DataPipelineMeasurementSchemaMapper mapper = new DataPipelineMeasurementSchemaMapper();
    private final IADLogger logger = mock(IADLogger.class);

    /**
     * Rules are tried in order: GAUGE wins whatever the content; a METER with DISTRIBUTION_LONG
     * averages; RATE, or a COUNTER with NUMBER_LONG, sums; anything else, such as a METER with
     * NUMBER_LONG, gets the dummy.
     */
    private static Class<?> expectedAggregator(MeasurementCategory category, MeasurementContentType contentType) {
        if (category == MeasurementCategory.GAUGE) {
            return GaugeLongMetricAggregator.class;
        }
        if (category == MeasurementCategory.METER && contentType == MeasurementContentType.DISTRIBUTION_LONG) {
            return AverageLongMetricAggregator.class;
        }
        if (category == MeasurementCategory.RATE
                || (category == MeasurementCategory.COUNTER && contentType == MeasurementContentType.NUMBER_LONG)) {
            return SumLongMetricAggregator.class;
        }
        return DummyMetricAggregator.class;
    }

    @Test
    void unknownMeasurementGetsTheDummyAggregator() {
        // assertSame demands the shared instance itself, not merely the same class.
        assertSame(DummyMetricAggregator.getInstance(), mapper.getAggregator("dp:unknown", logger));
    }

    @Test
    void eachMeasurementGetsTheAggregatorItsCategoryAndContentImply() {
        for (DataPipelineMeasurementTypes type : DataPipelineMeasurementTypes.values()) {
            AMetricAggregator<?> aggregator = mapper.getAggregator(type.getId(), logger);
            assertEquals(expectedAggregator(type.getCategory(), type.getContentType()), aggregator.getClass(), type.name());

            // Reports 7 so each aggregator has a value; the cast requires a GenericRawMetricValue,
            // and valueOf throws if no MetricType has the content type's name.
            aggregator.reportNumber(7);
            GenericRawMetricValue value = (GenericRawMetricValue) aggregator.aggregate();
            assertEquals(MetricType.valueOf(type.getContentType().name()), value.getMetricType(), type.name());
        }
    }

    @Test
    void measurementsForMonitoredObjectTypes() {
        assertTrue(mapper.getMeasurementsForMonitoredObject("dp:unknown", logger).isEmpty());
        // Set.copyOf makes order and duplicates in the catalogue lists irrelevant; entity type ids
        // map to the entity's measurements, and an interaction's tail metric object type id maps
        // to its tail measurements.
        assertEquals(Set.copyOf(DataPipelineEntityTypes.KAFKA_TOPIC_PARTITION.getDataPipelineMeasurementTypes()),
                mapper.getMeasurementsForMonitoredObject(DataPipelineEntityTypes.KAFKA_TOPIC_PARTITION.getTypeId(), logger));
        assertEquals(Set.copyOf(DataPipelineInteractionTypes.KAFKA_CONSUME.getTailMeasurementTypes()),
                mapper.getMeasurementsForMonitoredObject(DataPipelineInteractionTypes.KAFKA_CONSUME.getTailMetricObjectTypeId(), logger));
    }
}
