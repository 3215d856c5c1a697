/*
 * Checks that EntityBuilder returns null when identifying properties or the type are missing. It
 * also checks that the temporary id depends only on the identifying properties and the type id.
 * Display name, attributes and system fields leave the id unchanged.
 */
package com.fenvetra.datapipeline.agent.metadata.builder.entity;

import com.appdynamics.edge.platform.proto.v1.PropertySetProto.PropertySet;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class EntityBuilderTest {

    /**
     * A single topicName entry is enough identifying property for these cases.
     */
    private static PropertySet props(String topic) {
        return PropertySet.newBuilder().putEntries("topicName", BuilderUtil.getStringValue(topic)).build();
    }

    @Test
    void buildReturnsNullWithoutIdentifyingPropertiesOrType() {
        // A null property set or a null type id makes build return null, not an entity.
        assertNull(new EntityBuilder(null, "dp:type").build());
        assertNull(new EntityBuilder(props("orders"), null).build());
    }

    @Test
    void temporaryIdDependsOnlyOnIdentifyingPropertiesAndType() {
        String id = new EntityBuilder(props("orders"), "dp:type").build().getClientTemporaryId();
        String decorated = new EntityBuilder(props("orders"), "dp:type")
                .addDisplayName("Orders")
                .addAttribute("owner", BuilderUtil.getStringValue("team-a"))
                .addSystemField("sys", BuilderUtil.getLongValue(1))
                .build().getClientTemporaryId();

        // Adding a display name, an attribute and a system field must not change the id.
        assertEquals(id, decorated);
        // Changing a property value changes the id.
        assertNotEquals(id, new EntityBuilder(props("payments"), "dp:type").build().getClientTemporaryId());
        // Changing the type with the same properties changes the id.
        assertNotEquals(id, new EntityBuilder(props("orders"), "dp:other").build().getClientTemporaryId());
    }
}
