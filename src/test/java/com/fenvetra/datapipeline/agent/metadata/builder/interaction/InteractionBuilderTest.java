/*
 * Checks that InteractionBuilder needs a type and a non-empty tail id, and that null or empty ids
 * leave references unset or as they were. It also checks that the temporary id depends on the
 * type, the properties and the referenced ids. Identifiers, display names and attributes are shown
 * to leave the id unchanged.
 */
package com.fenvetra.datapipeline.agent.metadata.builder.interaction;

import com.appdynamics.edge.platform.proto.v1.IdReference;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto.PropertySet;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class InteractionBuilderTest {

    /**
     * Shared identifying properties; one case leaves them out to show they enter the id.
     */
    private static final PropertySet PROPS = PropertySet.newBuilder()
            .putEntries("op", BuilderUtil.getStringValue("send")).build();

    /**
     * Builds an identifier with a fixed type and the given id, to show identifiers do not change
     * results.
     */
    private static Identifier identifier(String id) {
        return Identifier.newBuilder().setTypeId("dp:type").setId(id).build();
    }

    @Test
    void buildReturnsNullWithoutTypeOrTail() {
        // A null type gives null even with a tail.
        assertNull(new InteractionBuilder(null).addTailEntity("tail", null).build());
        // A head without a tail is not enough; the tail is required.
        assertNull(new InteractionBuilder("dp:send").addHeadEntity("head", null).build());
        // An empty tail id gives null even when an identifier comes with it.
        assertNull(new InteractionBuilder("dp:send").addTailEntity("", identifier("t")).build());
    }

    @Test
    void emptyIdsLeaveReferencesAsTheyWere() {
        // The second, empty tail id must not overwrite "tail". A null head id and empty context
        // and upstream ids must leave those references unset.
        Interaction interaction = new InteractionBuilder("dp:send")
                .addTailEntity("tail", null)
                .addTailEntity("", null)
                .addHeadEntity(null, identifier("h"))
                .addContextEntity("", identifier("c"))
                .addUpstreamInteraction("", null)
                .build();

        assertEquals("tail", interaction.getTailEntity().getClientTemporaryId());
        // The head stays the default IdReference even though an identifier was supplied with the
        // null id.
        assertEquals(IdReference.getDefaultInstance(), interaction.getHeadEntity());
        assertFalse(interaction.hasContextEntity());
        assertFalse(interaction.hasUpstreamInteraction());
    }

    @Test
    void temporaryIdDependsOnTypePropertiesAndReferencedIdsOnly() {
        String id = new InteractionBuilder("dp:send", PROPS)
                .addHeadEntity("head", null).addTailEntity("tail", null).build().getClientTemporaryId();
        String decorated = new InteractionBuilder("dp:send", PROPS)
                .addHeadEntity("head", identifier("h")).addTailEntity("tail", identifier("t"))
                .addDisplayName("send").addAttribute("a", BuilderUtil.getLongValue(1))
                .build().getClientTemporaryId();

        // Identifiers, a display name and an attribute leave the id unchanged.
        assertEquals(id, decorated);
        // A different head id changes the id.
        assertNotEquals(id, new InteractionBuilder("dp:send", PROPS)
                .addHeadEntity("other", null).addTailEntity("tail", null).build().getClientTemporaryId());
        // Adding a context entity changes the id.
        assertNotEquals(id, new InteractionBuilder("dp:send", PROPS)
                .addHeadEntity("head", null).addTailEntity("tail", null).addContextEntity("ctx", null)
                .build().getClientTemporaryId());
        // Dropping the properties changes the id.
        assertNotEquals(id, new InteractionBuilder("dp:send")
                .addHeadEntity("head", null).addTailEntity("tail", null).build().getClientTemporaryId());
        // A different type with the same properties and ends changes the id.
        assertNotEquals(id, new InteractionBuilder("dp:receive", PROPS)
                .addHeadEntity("head", null).addTailEntity("tail", null).build().getClientTemporaryId());
    }
}
