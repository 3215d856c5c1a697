/*
 * Checks that EntityRelationshipBuilder returns null without a type, parent or child. It also
 * checks that the temporary id comes only from the type and the two end ids, with order mattering.
 * Identifiers on the ends and an empty preset temporary id leave it unchanged.
 */
package com.fenvetra.datapipeline.agent.metadata.builder.entityrelationship;

import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class EntityRelationshipBuilderTest {

    private static EntityRelationship build(String type, String parent, String child) {
        // Passes null identifiers, so only the end ids can feed the temporary id.
        return new EntityRelationshipBuilder(type).addParentEntity(parent, null).addChildEntity(child, null).build();
    }

    @Test
    void buildReturnsNullWithoutTypeParentOrChild() {
        assertNull(build(null, "p", "c"));
        // An empty parent id counts as missing, just like null.
        assertNull(build("dp:uses", "", "c"));
        assertNull(build("dp:uses", "p", null));
    }

    @Test
    void temporaryIdDependsOnTypeAndEndIdsOnly() {
        String id = build("dp:uses", "p", "c").getClientTemporaryId();
        Identifier identifier = Identifier.newBuilder().setTypeId("dp:type").setId("server-1").build();

        // An empty preset temporary id is replaced by the computed one, and identifiers on the
        // ends do not enter it.
        assertEquals(id, new EntityRelationshipBuilder("dp:uses").addClientTemporaryId("")
                .addParentEntity("p", identifier).addChildEntity("c", identifier).build().getClientTemporaryId());
        // Swapping parent and child gives a different id, so the relationship's direction is part
        // of its identity.
        assertNotEquals(id, build("dp:uses", "c", "p").getClientTemporaryId());
        assertNotEquals(id, build("dp:other", "p", "c").getClientTemporaryId());
    }
}
