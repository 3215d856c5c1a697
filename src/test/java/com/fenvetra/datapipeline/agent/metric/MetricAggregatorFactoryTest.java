/*
 * Tests MetricAggregatorFactory, which keeps aggregators keyed by MetricIdentifier. It checks the
 * capacity limit, measurement types with no definition, aggregateAll returning only aggregators
 * that received reports since the previous call, and purgeAll. safeGetAggregator creates and
 * registers an aggregator on first use, or returns the shared DummyMetricAggregator when it
 * cannot. getAggregator only looks up and throws MetricUnavailableException when nothing is
 * registered.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.LongValuesDistribution;
import com.appdynamics.edge.platform.proto.v1.MeasurementValue;
import com.fenvetra.agent.metricgeneration.MetricIdentifier;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.IMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.types.DummyMetricAggregator;
import com.fenvetra.agent.metricgeneration.exceptions.MetricUnavailableException;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.AVERAGE_MESSAGE_SIZE;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_ERROR_RATE;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_SUCCESS_RATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricAggregatorFactoryTest {

    private final DataPipelineMeasurementSchemaMapper mapper = new DataPipelineMeasurementSchemaMapper();

    /**
     * Builds a metric on a partition with the given id. The category number is taken from the
     * measurement type's category.
     */
    private static MetricIdentifier metric(String partitionId, DataPipelineMeasurementTypes type) {
        Identifier partition = Identifier.newBuilder().setTypeId("dp:kafkaTopicPartition").setId(partitionId).build();
        return new MetricIdentifier(partition, type.getId(), type.getCategory().getCategory());
    }

    /**
     * The cast gives access to reportNumber and reportDistribution. The call also registers the
     * aggregator if it is not yet known.
     */
    private static AMetricAggregator<?> aggregator(MetricAggregatorFactory factory, MetricIdentifier metric) {
        return (AMetricAggregator<?>) factory.safeGetAggregator(metric);
    }

    @Test
    void keepsOneAggregatorPerIdentifierAndRegistersNothingAtCapacity() {
        // Capacity 1: the first identifier fills the factory.
        MetricAggregatorFactory factory = new MetricAggregatorFactory(mapper, 1);
        MetricIdentifier registered = metric("p-0", MESSAGE_SUCCESS_RATE);
        MetricIdentifier overLimit = metric("p-1", MESSAGE_SUCCESS_RATE);

        IMetricAggregator aggregator = factory.safeGetAggregator(registered);

        assertNotSame(DummyMetricAggregator.getInstance(), aggregator);
        // A new identifier object equal to the first one gets the same aggregator, so lookup goes
        // by equality, not by instance.
        assertSame(aggregator, factory.safeGetAggregator(metric("p-0", MESSAGE_SUCCESS_RATE)));
        assertSame(DummyMetricAggregator.getInstance(), factory.safeGetAggregator(overLimit));
        assertThrows(MetricUnavailableException.class, () -> factory.getAggregator(overLimit));
    }

    @Test
    void doesNotRegisterMeasurementTypeWithoutDefinition() {
        MetricAggregatorFactory factory = new MetricAggregatorFactory(mapper, 10);
        // A valid partition with an undefined measurement id and category 2 is rejected even
        // though there is spare capacity.
        MetricIdentifier unknown = new MetricIdentifier(metric("p-0", MESSAGE_SUCCESS_RATE).getMonitoredObjectIdentifier(),
                "dp:unknownMeasurement", 2);

        assertSame(DummyMetricAggregator.getInstance(), factory.safeGetAggregator(unknown));
        assertThrows(MetricUnavailableException.class, () -> factory.getAggregator(unknown));
    }

    @Test
    void aggregateAllEmitsChangedAggregatorsOnly() {
        MetricAggregatorFactory factory = new MetricAggregatorFactory(mapper, 10);
        MetricIdentifier successRate = metric("p-0", MESSAGE_SUCCESS_RATE);
        MetricIdentifier messageSize = metric("p-0", AVERAGE_MESSAGE_SIZE);
        // Registered but never reported to, so it must be missing from the result.
        factory.safeGetAggregator(metric("p-0", MESSAGE_ERROR_RATE));
        aggregator(factory, successRate).reportNumber(4);
        aggregator(factory, successRate).reportNumber(3);
        aggregator(factory, messageSize).reportDistribution(300, 3, 50, 150);

        Map<MetricIdentifier, MeasurementValue> values = factory.aggregateAll();

        assertEquals(Set.of(successRate, messageSize), values.keySet());
        assertEquals(7L, values.get(successRate).getLongValue());
        assertEquals(3, values.get(messageSize).getDistribution().getCount());
        assertEquals(LongValuesDistribution.newBuilder().setCurrent(100).setMin(50).setMax(150).setSum(300).build(),
                values.get(messageSize).getDistribution().getLongValues());
        // Nothing was reported after the first aggregateAll, so the second call returns an empty
        // map.
        assertTrue(factory.aggregateAll().isEmpty());
    }

    @Test
    void purgeAllForgetsEveryAggregator() {
        MetricAggregatorFactory factory = new MetricAggregatorFactory(mapper, 1);
        MetricIdentifier successRate = metric("p-0", MESSAGE_SUCCESS_RATE);
        aggregator(factory, successRate).reportNumber(5);

        factory.purgeAll();

        // After the purge, getAggregator does not recreate the forgotten aggregator.
        assertThrows(MetricUnavailableException.class, () -> factory.getAggregator(successRate));
        assertTrue(factory.aggregateAll().isEmpty());
        assertNotSame(DummyMetricAggregator.getInstance(), factory.safeGetAggregator(metric("p-1", MESSAGE_SUCCESS_RATE)));
    }
}
