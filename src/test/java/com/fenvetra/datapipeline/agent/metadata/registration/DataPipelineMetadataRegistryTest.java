/*
 * Unit tests for DataPipelineMetadataRegistry with a mocked channel, feeding
 * EntityIngestionResponse objects straight into updateMetadataRegistry. They check when an already
 * registered entity, interaction or relationship is queued again, and that failed ids stay
 * pending. They also check that a newer pending version outlives registration of an older one.
 * Finally they check what buildInteraction and buildEntityRelationship need before they build
 * anything. The static helpers are shared with the register task test.
 */
package com.fenvetra.datapipeline.agent.metadata.registration;

import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionResponse;
import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.EntityRelationshipIdResult;
import com.appdynamics.edge.platform.proto.v1.EntityRelationshipIdentifier;
import com.appdynamics.edge.platform.proto.v1.ErrorStatus;
import com.appdynamics.edge.platform.proto.v1.IdResult;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.appdynamics.edge.platform.proto.v1.InteractionIdResult;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto.PropertySet;
import com.fenvetra.datapipeline.agent.metadata.builder.entityrelationship.EntityRelationshipBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.interaction.InteractionBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import com.fenvetra.datapipeline.agent.metadata.communication.channel.DataPipelineMetadataChannel;
import com.fenvetra.datapipeline.agent.service.DataPipelineServiceComponent;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class DataPipelineMetadataRegistryTest {

    private DataPipelineMetadataRegistry registry;

    @BeforeEach
    void setUp() {
        DataPipelineServiceComponent component = mock(DataPipelineServiceComponent.class);
        when(component.getAgentScheduledExecutorService()).thenReturn(mock(IAgentScheduledExecutorService.class));
        registry = new DataPipelineMetadataRegistry(mock(DataPipelineMetadataChannel.class), component, 3600);
    }

    /**
     * Observed time comes from System.nanoTime, so two calls with the same arguments differ only
     * in that field.
     */
    static Entity entity(String id, String displayName) {
        return Entity.newBuilder().setClientTemporaryId(id).setTypeId("test:type").setDisplayName(displayName)
                .setObservedAtTime(System.nanoTime()).build();
    }

    /**
     * The server id is "server-" plus the temporary id, so ok("e1") pairs "e1" with "server-e1".
     */
    static Identifier identifier(String id) {
        return Identifier.newBuilder().setTypeId("test:type").setId("server-" + id).build();
    }

    static PropertySet props(String value) {
        return PropertySet.newBuilder().putEntries("k", BuilderUtil.getStringValue(value)).build();
    }

    static IdResult ok(String id) {
        return IdResult.newBuilder().setClientTemporaryId(id).setIdentifier(identifier(id)).build();
    }

    /**
     * Plays a fully successful response for the given entities, with the sent map keyed by
     * temporary id; the interaction and relationship maps stay empty.
     */
    private void registerEntities(Entity... entities) {
        EntityIngestionResponse.Builder response = EntityIngestionResponse.newBuilder();
        Map<String, Entity> sent = new HashMap<>();
        for (Entity entity : entities) {
            response.addEntityIds(ok(entity.getClientTemporaryId()));
            sent.put(entity.getClientTemporaryId(), entity);
        }
        registry.updateMetadataRegistry(response.build(), sent, Map.of(), Map.of());
    }

    @Test
    void changedVersionOfRegisteredEntityIsQueuedAgain() {
        Entity e1 = entity("e1", "one");
        Entity e2 = entity("e2", "two");
        // A first sighting has no server id yet, so null is returned and the entity is queued.
        assertNull(registry.getOrCreateEntity(e1));
        registry.getOrCreateEntity(e2);
        registerEntities(e1, e2);
        assertEquals(0, registry.getUnregisteredEntitiesSize());

        // only the observed time differs: still registered, nothing queued
        assertEquals(identifier("e1"), registry.getOrCreateEntity(entity("e1", "one")));
        assertEquals(0, registry.getUnregisteredEntitiesSize());

        // A new display name and a new attribute set each count as a change, giving 2 pending.
        registry.getOrCreateEntity(entity("e1", "renamed"));
        registry.getOrCreateEntity(e2.toBuilder()
                .setAttributes(props("v")).build());
        assertEquals(2, registry.getUnregisteredEntitiesSize());
    }

    @Test
    void failedIdStaysPending() {
        Entity e1 = entity("e1", "one");
        Entity e2 = entity("e2", "two");
        registry.getOrCreateEntity(e1);
        registry.getOrCreateEntity(e2);
        EntityIngestionResponse response = EntityIngestionResponse.newBuilder()
                .addEntityIds(ok("e1"))
                .addEntityIds(IdResult.newBuilder().setClientTemporaryId("e2")
                        .setErrorStatus(ErrorStatus.newBuilder().setCode(500).setMessage("failed")))
                .build();

        // One result succeeds and one carries error 500.
        registry.updateMetadataRegistry(response, Map.of("e1", e1, "e2", e2), Map.of(), Map.of());

        assertEquals(1, registry.getRegisteredEntitiesSize());
        assertEquals(List.of(e2), registry.getUnregisteredEntities());
        // The failed entity still has no server id.
        assertNull(registry.getOrCreateEntity(e2));
    }

    @Test
    void newerPendingVersionSurvivesRegistrationOfOlderOne() {
        Entity sent = entity("e1", "one");
        registry.getOrCreateEntity(sent);
        Entity newer = entity("e1", "renamed");
        // A second version of e1 arrives before any response; the pending list ends up holding
        // only this newer one.
        registry.getOrCreateEntity(newer);

        // The response confirms the older version that was sent, so e1 gets an id but the newer,
        // different version must stay pending.
        registerEntities(sent);

        assertEquals(1, registry.getRegisteredEntitiesSize());
        assertEquals(List.of(newer), registry.getUnregisteredEntities());
    }

    @Test
    void registeredInteractionIsQueuedAgainOnlyWhenPropertiesChange() {
        Interaction sent = Interaction.newBuilder().setClientTemporaryId("i1").setTypeId("dp:send")
                .setProperties(props("v1")).build();
        // The entities are null; only the interaction matters here.
        registry.getOrCreateInteraction(null, null, null, sent);
        EntityIngestionResponse response = EntityIngestionResponse.newBuilder()
                .addInteractionIds(InteractionIdResult.newBuilder().setResult(ok("i1"))).build();
        registry.updateMetadataRegistry(response, Map.of(), Map.of("i1", sent), Map.of());
        assertEquals(0, registry.getUnregisteredInteractionsSize());

        // A change only in observed time returns the existing id without queueing; a change in
        // properties queues it again.
        assertEquals(identifier("i1"), registry.getOrCreateInteraction(null, null, null,
                sent.toBuilder().setObservedAtTime(42).build()));
        assertEquals(0, registry.getUnregisteredInteractionsSize());
        registry.getOrCreateInteraction(null, null, null, sent.toBuilder().setProperties(props("v2")).build());
        assertEquals(1, registry.getUnregisteredInteractionsSize());
    }

    @Test
    void relationshipIsRegisteredOnceAndNotQueuedAgain() {
        Entity parent = entity("p", "parent");
        Entity child = entity("c", "child");
        // Neither end is registered yet, so both entities are queued along with the relationship.
        registry.getOrCreateEntityRelationship(parent, child, new EntityRelationshipBuilder("dp:uses"));
        assertEquals(2, registry.getUnregisteredEntitiesSize());
        EntityRelationship relationship = registry.getUnregisteredEntityRelationships().get(0);
        String id = relationship.getClientTemporaryId();
        EntityRelationshipIdentifier serverId = EntityRelationshipIdentifier.newBuilder().setId("rel-1").build();
        EntityIngestionResponse response = EntityIngestionResponse.newBuilder()
                .addEntityRelationshipIds(EntityRelationshipIdResult.newBuilder()
                        .setClientTemporaryId(id).setEntityRelationshipId(serverId))
                .build();

        registry.updateMetadataRegistry(response, Map.of(), Map.of(), Map.of(id, relationship));

        assertEquals(0, registry.getUnregisteredEntityRelationshipsSize());
        // Registered under "pc", the parent's temporary id followed by the child's.
        assertEquals(relationship, registry.getRegisteredStringEntityRelationship("pc"));
        // A repeat call returns the server's relationship identifier and queues nothing.
        assertEquals(serverId, registry.getOrCreateEntityRelationship(parent, child, new EntityRelationshipBuilder("dp:uses")));
        assertEquals(0, registry.getUnregisteredEntityRelationshipsSize());
    }

    @Test
    void buildInteractionNeedsSinkBuilderAndTemporaryIds() {
        Entity source = entity("s", "source");
        Entity sink = entity("t", "sink");
        Entity noId = entity("", "no id");

        // Each of these gives null: a missing sink, a missing builder, or an empty temporary id at
        // either end.
        assertNull(registry.buildInteraction(source, null, null, new InteractionBuilder("dp:send")));
        assertNull(registry.buildInteraction(source, sink, null, null));
        assertNull(registry.buildInteraction(noId, sink, null, new InteractionBuilder("dp:send")));
        assertNull(registry.buildInteraction(source, noId, null, new InteractionBuilder("dp:send")));

        registerEntities(sink);
        // Once the sink is registered a null source is still accepted, and the tail carries the
        // sink's server identifier.
        Interaction interaction = registry.buildInteraction(null, sink, null, new InteractionBuilder("dp:send"));
        assertEquals(identifier("t"), interaction.getTailEntity().getIdentifier());
    }

    @Test
    void buildEntityRelationshipNeedsBothEndsBuilderAndTemporaryIds() {
        Entity parent = entity("p", "parent");
        Entity child = entity("c", "child");
        Entity noId = entity("", "no id");

        // Each of these gives null: a missing end, a missing builder, or an empty temporary id at
        // either end.
        assertNull(registry.buildEntityRelationship(null, child, new EntityRelationshipBuilder("dp:uses")));
        assertNull(registry.buildEntityRelationship(parent, null, new EntityRelationshipBuilder("dp:uses")));
        assertNull(registry.buildEntityRelationship(parent, child, null));
        assertNull(registry.buildEntityRelationship(noId, child, new EntityRelationshipBuilder("dp:uses")));
        assertNull(registry.buildEntityRelationship(parent, noId, new EntityRelationshipBuilder("dp:uses")));

        registerEntities(parent);
        EntityRelationship relationship = registry.buildEntityRelationship(parent, child, new EntityRelationshipBuilder("dp:uses"));
        // The registered parent's server identifier appears as the first right entity.
        assertEquals(identifier("p"), relationship.getRightEntities(0).getIdentifier());
    }
}
