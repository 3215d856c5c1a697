/*
 * Builds a processor instance, two topic partitions, a produce interaction and a uses relationship
 * from each other's temporary ids. It checks that the same identifying input gives the same id and
 * that a different partition id gives a different one. It also checks how head and tail, and
 * parent and child, land in the built protos. The display name is shown to play no part in an
 * entity's id.
 */
package com.fenvetra.datapipeline.agent.metadata.builder;

import com.appdynamics.datapipeline.model.entity.DataPipelineEntityTypes;
import com.appdynamics.datapipeline.model.entityrelationship.DataPipelineEntityRelationshipTypes;
import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.fenvetra.datapipeline.agent.metadata.builder.entity.EntityBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.entityrelationship.EntityRelationshipBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.interaction.InteractionBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderConstants;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class MetadataBuildersTest {

    @Test
    void buildsMetadataWithSameClientTemporaryIdForSameInput() {
        // The instance is identified only by its service instance name and type.
        Entity instance = new EntityBuilder(PropertySetProto.PropertySet.newBuilder()
                .putEntries("serviceInstanceName", BuilderUtil.getStringValue("node-1")).build(),
                DataPipelineEntityTypes.MESSAGE_PROCESSOR_INSTANCE.getTypeId()).build();
        Entity partition = partition(0, "orders-0");
        Entity other = partition(1, "orders-1");
        // Only the display name differs, so the ids must match.
        assertEquals(partition.getClientTemporaryId(), partition(0, "renamed").getClientTemporaryId());
        // Partition 0 against partition 1 must give different ids.
        assertNotEquals(partition.getClientTemporaryId(), other.getClientTemporaryId());

        Interaction interaction = produce(instance, partition);
        assertEquals(DataPipelineInteractionTypes.KAFKA_PRODUCE.getTypeId(), interaction.getTypeId());
        // Head and tail references keep the temporary ids they were given.
        assertEquals(instance.getClientTemporaryId(), interaction.getHeadEntity().getClientTemporaryId());
        assertEquals(partition.getClientTemporaryId(), interaction.getTailEntity().getClientTemporaryId());
        assertEquals(interaction.getClientTemporaryId(), produce(instance, partition).getClientTemporaryId());
        // The interaction id follows the referenced tail's id.
        assertNotEquals(interaction.getClientTemporaryId(), produce(instance, other).getClientTemporaryId());

        EntityRelationship relationship = relate(instance, partition);
        // The parent lands in the first right entity and the child in the left entity.
        assertEquals(instance.getClientTemporaryId(), relationship.getRightEntities(0).getClientTemporaryId());
        assertEquals(partition.getClientTemporaryId(), relationship.getLeftEntity().getClientTemporaryId());
        assertEquals(relationship.getClientTemporaryId(), relate(instance, partition).getClientTemporaryId());
        assertNotEquals(relationship.getClientTemporaryId(), relate(instance, other).getClientTemporaryId());
    }

    /**
     * Cluster and topic are fixed, so only the partition id and the display name vary between
     * calls.
     */
    private static Entity partition(long partitionId, String displayName) {
        return new EntityBuilder(PropertySetProto.PropertySet.newBuilder()
                .putEntries(BuilderConstants.CLUSTER_ID, BuilderUtil.getStringValue("cluster-1"))
                .putEntries(BuilderConstants.TOPIC_NAME, BuilderUtil.getStringValue("orders"))
                .putEntries(BuilderConstants.PARTITION_ID, BuilderUtil.getLongValue(partitionId))
                .build(), DataPipelineEntityTypes.KAFKA_TOPIC_PARTITION.getTypeId())
                .addDisplayName(displayName)
                .build();
    }

    /**
     * Identifiers are passed as null, so the references carry temporary ids only.
     */
    private static Interaction produce(Entity head, Entity tail) {
        return new InteractionBuilder(DataPipelineInteractionTypes.KAFKA_PRODUCE.getTypeId(),
                PropertySetProto.PropertySet.newBuilder()
                        .putEntries("btName", BuilderUtil.getStringValue("checkout")).build())
                .addHeadEntity(head.getClientTemporaryId(), null)
                .addTailEntity(tail.getClientTemporaryId(), null)
                .build();
    }

    /**
     * The instance goes in as parent and the partition as child, the same order the example uses.
     */
    private static EntityRelationship relate(Entity parent, Entity child) {
        return new EntityRelationshipBuilder(
                DataPipelineEntityRelationshipTypes.MESSAGE_PROCESSOR_INSTANCE_USES_KAFKA_TOPIC_PARTITION.getTypeId())
                .addParentEntity(parent.getClientTemporaryId(), null)
                .addChildEntity(child.getClientTemporaryId(), null)
                .build();
    }
}
