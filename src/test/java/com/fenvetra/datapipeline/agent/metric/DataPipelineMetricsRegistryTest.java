/*
 * Tests DataPipelineMetricsRegistry with a real schema mapper and a real MetricAggregatorFactory
 * capped at 100 aggregators. The mapper is wrapped in a Mockito spy so the test can count how
 * often the registry asks it for measurements. It covers which entity types are accepted, how the
 * head and tail of one interaction become separate monitored objects, and when getAggregator
 * returns null.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.edge.platform.proto.v1.Identifier;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static com.appdynamics.datapipeline.model.entity.DataPipelineEntityTypes.KAFKA_TOPIC_PARTITION;
import static com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes.KAFKA_CONSUME;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.CONSUMER_LAG;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_SUCCESS_RATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

class DataPipelineMetricsRegistryTest {

    private final DataPipelineMeasurementSchemaMapper mapper = spy(new DataPipelineMeasurementSchemaMapper());
    private final DataPipelineMetricsRegistry registry =
            new DataPipelineMetricsRegistry(mapper, new MetricAggregatorFactory(mapper, 100));

    /**
     * Every test entity has the id e-1, so only the type id tells them apart.
     */
    private static Identifier entity(String typeId) {
        return Identifier.newBuilder().setTypeId(typeId).setId("e-1").build();
    }

    @Test
    void acceptsEntityOnlyWhenItsTypeHasMeasurements() {
        Identifier partition = entity(KAFKA_TOPIC_PARTITION.getTypeId());
        Identifier unknown = entity("dp:unknownType");

        // An accepted entity comes back as the same instance, and its consumer-lag aggregator is
        // available at once.
        assertSame(partition, registry.acceptAndGetMonitoredObjectIdentifierForEntity(partition));
        assertNotNull(registry.getAggregator(partition, CONSUMER_LAG.getId()));
        assertNull(registry.acceptAndGetMonitoredObjectIdentifierForEntity(unknown));
        assertNull(registry.acceptAndGetMonitoredObjectIdentifierForEntity(unknown));
        verify(mapper, times(1)).getMeasurementsForMonitoredObject(eq("dp:unknownType"), any());
    }

    @Test
    void interactionHeadAndTailAreDifferentMonitoredObjects() {
        // One interaction id gives two identifiers. Each keeps the id i-1 and takes its type id
        // from the interaction type's head or tail object type.
        Identifier head = registry.acceptAndGetMonitoredObjectIdentifierForInteraction("i-1", KAFKA_CONSUME, true);
        Identifier tail = registry.acceptAndGetMonitoredObjectIdentifierForInteraction("i-1", KAFKA_CONSUME, false);

        assertEquals(Identifier.newBuilder().setTypeId(KAFKA_CONSUME.getHeadMetricObjectTypeId()).setId("i-1").build(), head);
        assertEquals(Identifier.newBuilder().setTypeId(KAFKA_CONSUME.getTailMetricObjectTypeId()).setId("i-1").build(), tail);
        // The tail object accepts success rate and consumer lag together; the head object refuses
        // the same pair.
        assertTrue(registry.acceptMeasurementTypes(tail, Set.of(MESSAGE_SUCCESS_RATE.getId(), CONSUMER_LAG.getId())));
        assertFalse(registry.acceptMeasurementTypes(head, Set.of(MESSAGE_SUCCESS_RATE.getId(), CONSUMER_LAG.getId())));
    }

    @Test
    void getAggregatorReturnsNullWithoutAggregator() {
        Identifier partition = entity(KAFKA_TOPIC_PARTITION.getTypeId());
        registry.acceptAndGetMonitoredObjectIdentifierForEntity(partition);

        // Even for an accepted entity, a measurement with no definition has no aggregator.
        assertNull(registry.getAggregator(partition, "dp:unknownMeasurement"));
        // An entity never passed through accept gets null, even for consumer lag.
        assertNull(registry.getAggregator(entity("dp:kafkaStreamInstance"), CONSUMER_LAG.getId()));
    }
}
