/*
 * Gathers the parts of an Entity protobuf through chained setters and turns them into one message
 * in build. build returns null, after a warning, when the identifying properties or the type id
 * are missing. Otherwise it stamps the current time and uses the caller's client temporary id, or
 * one derived by generateUuid from the identifying properties plus the type id. The builder keeps
 * mutable state and is not synchronized, so one instance belongs to one thread.
 */
package com.fenvetra.datapipeline.agent.metadata.builder.entity;

import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto.PropertySet;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import com.fenvetra.datapipeline.agent.metadata.identifier.Uuid;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashMap;
import java.util.Map;

public class EntityBuilder {

    private static final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_METADATA_BUILDER + "Entity");

    private final PropertySet identifyingProperties;
    private final PropertySet.Builder attributes;

    private final String typeId;

    private final PropertySet.Builder systemFields;
    private String displayName;
    private boolean transientProperty;
    private String clientTemporaryId;

    /**
     * Both arguments may be null here; the null check is deferred to build, which then returns
     * null rather than throwing.
     */
    public EntityBuilder(PropertySet identifyingProperties, String typeId) {
        this.identifyingProperties = identifyingProperties;
        this.typeId = typeId;
        this.attributes = PropertySet.newBuilder();
        this.systemFields = PropertySet.newBuilder();
        // Starts as an empty string because protobuf string setters reject null; a later
        // addDisplayName(null) would make build throw.
        this.displayName = "";
        this.transientProperty = false;
    }

    public EntityBuilder addAllAttributes(PropertySet propertySet) {
        // Merges into any attributes already added, and a key present in both keeps the value from
        // propertySet.
        this.attributes.putAllEntries(propertySet.getEntriesMap());
        return this;
    }

    public EntityBuilder addAttribute(String key, PropertySetProto.Value value) {
        this.attributes.putEntries(key, value);
        return this;
    }

    public EntityBuilder addDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public EntityBuilder addClientTemporaryId(String clientTemporaryId) {
        this.clientTemporaryId = clientTemporaryId;
        return this;
    }

    public EntityBuilder setTransientProperty(boolean transientProperty) {
        this.transientProperty = transientProperty;
        return this;
    }

    public EntityBuilder addSystemField(String key, PropertySetProto.Value value) {
        this.systemFields.putEntries(key, value);
        return this;
    }

    /**
     * Each call stamps a fresh observed time, so two builds from the same builder differ at least
     * in that field.
     */
    public Entity build() {

        if (identifyingProperties == null) {
            logger.warn(DataPipelineAgentLogId.DPA000026.getLogMessage());
            return null;
        }
        if (typeId == null) {
            logger.warn(DataPipelineAgentLogId.DPA000031.getLogMessage());
            return null;
        }
        Entity.Builder builder = Entity.newBuilder()
                .setProperties(identifyingProperties)
                .setAttributes(attributes)
                .setDisplayName(displayName)
                .setTypeId(typeId)
                .setObservedAtTime(System.currentTimeMillis())
                .setClientTemporaryId((clientTemporaryId == null) ? this.generateUuid().toString() : clientTemporaryId)
                .setTransient(transientProperty);
        // System fields are attached only when at least one was added, so entities without them
        // leave the field unset instead of holding an empty set.
        if (systemFields.getEntriesMap().size() > 0) {
            builder.setSystemFields(systemFields);
        }
        Entity ent = builder.build();
        logger.debugParams(DataPipelineAgentLogId.DPA000028.getLogMessage(), new Object[]{ent});
        return ent;
    }

    private Uuid generateUuid() {

        // The map from a protobuf message cannot be modified, so it is copied before the extra key
        // is added.
        Map<String, PropertySetProto.Value> entriesNewMap = new HashMap<>(identifyingProperties.getEntriesMap());
        // Puts the type id into the id input, so identical properties under two type ids give
        // different inputs; an identifying property already named "typeId" is replaced here.
        entriesNewMap.put("typeId", BuilderUtil.getStringValue(typeId));
        PropertySet propertySetUuidGen = PropertySet.newBuilder().putAllEntries(entriesNewMap).build();

        Uuid entityId;
        if(entriesNewMap.isEmpty()) {
            entityId = Uuid.createRandomId();
        } else {
            entityId = Uuid.generateUuId(propertySetUuidGen);
        }
        return entityId;
    }

    @Override
    public String toString() {
        return "EntityBuilder{" +
                "identifying properties=" + identifyingProperties + ", " +
                "typeId=" + typeId + ", " +
                "attributes=" + attributes + ", " +
                "displayName='" + displayName + '\'' +
                ", clientTemporaryId=" + clientTemporaryId +
                ", transient=" + transientProperty +
                ", systemFields=" + systemFields +
                '}';
    }
}
