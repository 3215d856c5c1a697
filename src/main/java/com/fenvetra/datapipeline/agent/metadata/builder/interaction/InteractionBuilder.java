/*
 * Assembles an Interaction protobuf from a type id, optional initial properties, attributes and
 * references to head, tail, context and upstream records. Each reference starts as the shared
 * default placeholder and is replaced only by a non-empty temporary id. build needs a type id and
 * a tail and returns null with a warning when either is missing. Upstream and context references
 * are written only when set. When no client temporary id is given, one is derived from the
 * properties, the type id and the set references.
 */
package com.fenvetra.datapipeline.agent.metadata.builder.interaction;

import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto.PropertySet;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto.Value;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import com.fenvetra.datapipeline.agent.metadata.builder.util.IdReferencePlaceholder;
import com.fenvetra.datapipeline.agent.metadata.identifier.Uuid;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashMap;
import java.util.Map;

public class InteractionBuilder {

    private static final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_METADATA_BUILDER + "Interaction");

    private final String interactionTypeId;
    private final PropertySet.Builder propertySet;
    private final PropertySet.Builder attributes;

    private IdReferencePlaceholder headEntity = IdReferencePlaceholder.getDefaultInstance();
    private IdReferencePlaceholder tailEntity = IdReferencePlaceholder.getDefaultInstance();
    private IdReferencePlaceholder contextEntity = IdReferencePlaceholder.getDefaultInstance();

    private IdReferencePlaceholder upstreamInteraction = IdReferencePlaceholder.getDefaultInstance();

    private String displayName;

    private String clientTemporaryId;

    public InteractionBuilder(String interactionTypeId) {
        this(interactionTypeId, null);
    }

    /**
     * The given properties are copied into a fresh builder, so later changes go to this builder's
     * copy and a null argument simply starts with no properties.
     */
    public InteractionBuilder(String interactionTypeId, PropertySet properties) {
        propertySet = PropertySet.newBuilder();
        attributes = PropertySet.newBuilder();
        displayName = "";
        this.interactionTypeId = interactionTypeId;

        if (properties != null) {
            propertySet.putAllEntries(properties.getEntriesMap());
        }
    }

    /**
     * Returns null rather than throwing when the property is absent, so callers must check the
     * result.
     */
    public Value getPropertyValue(String propertyName) {
        return this.propertySet.getEntriesOrDefault(propertyName, null);
    }

    /**
     * Empty or null ids are silently ignored, keeping the current head (by default the
     * placeholder).
     */
    public InteractionBuilder addHeadEntity(String clientTemporaryId, Identifier entityIdentifier) {
        if (BuilderUtil.isStringEmpty(clientTemporaryId)) {
            return this;
        }
        this.headEntity = new IdReferencePlaceholder(clientTemporaryId, entityIdentifier);
        return this;
    }

    public InteractionBuilder addTailEntity(String clientTemporaryId, Identifier entityIdentifier) {
        if (BuilderUtil.isStringEmpty(clientTemporaryId)) {
            return this;
        }
        this.tailEntity = new IdReferencePlaceholder(clientTemporaryId, entityIdentifier);
        return this;
    }

    /**
     * Unlike addAttribute, a null map is tolerated and leaves the attributes unchanged; existing
     * keys are overwritten by the new values.
     */
    public InteractionBuilder addAllAttributes(Map<String, PropertySetProto.Value> attributes) {
        if (attributes != null) {
            this.attributes.putAllEntries(attributes);
        }
        return this;
    }

    /**
     * Protobuf map builders reject null keys and values, so both arguments must be non-null.
     */
    public InteractionBuilder addAttribute(String attributeName, Value value) {
        this.attributes.putEntries(attributeName, value);
        return this;
    }

    /**
     * Reads back attributes added so far, returning null for a name that was never added.
     */
    public Value getAttributeValue(String attributeName) {
        return this.attributes.getEntriesOrDefault(attributeName, null);
    }

    public InteractionBuilder addDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    /**
     * Stores a reference to an earlier interaction; build attaches it only when this call was made
     * with a non-empty id.
     */
    public InteractionBuilder addUpstreamInteraction(String clientTemporaryId, Identifier entityIdentifier) {
        if (BuilderUtil.isStringEmpty(clientTemporaryId)) {
            return this;
        }
        this.upstreamInteraction = new IdReferencePlaceholder(clientTemporaryId, entityIdentifier);
        return this;
    }

    public InteractionBuilder addContextEntity(String clientTemporaryId, Identifier entityIdentifier) {
        if (BuilderUtil.isStringEmpty(clientTemporaryId)) {
            return this;
        }
        this.contextEntity = new IdReferencePlaceholder(clientTemporaryId, entityIdentifier);
        return this;
    }

    public Interaction build() {

        if (interactionTypeId == null) {
            logger.warn(DataPipelineAgentLogId.DPA000027.getLogMessage());
            return null;
        }
        // Only the tail is mandatory; a missing head still passes, and the head placeholder's
        // reference is written as is.
        if (tailEntity == null || tailEntity == IdReferencePlaceholder.getDefaultInstance()) {
            logger.warn(DataPipelineAgentLogId.DPA000032.getLogMessage());
            return null;
        }
        Interaction.Builder interactionBuilder = Interaction.newBuilder()
                .setTypeId(interactionTypeId)
                .setClientTemporaryId((clientTemporaryId == null) ?  this.generateUuid().toString() : clientTemporaryId)
                .setHeadEntity(headEntity.getIdReference())
                .setTailEntity(tailEntity.getIdReference())
                .setProperties(propertySet)
                .setAttributes(attributes)
                .setObservedAtTime(System.currentTimeMillis());

        // Reference comparison against the sentinel skips optional links that were never supplied,
        // leaving those protobuf fields unset.
        if (upstreamInteraction != IdReferencePlaceholder.getDefaultInstance()) {
            interactionBuilder.setUpstreamInteraction(this.upstreamInteraction.getIdReference());
        }
        if (contextEntity != IdReferencePlaceholder.getDefaultInstance()) {
            interactionBuilder.setContextEntity(this.contextEntity.getIdReference());
        }
        Interaction interaction = interactionBuilder.build();
        logger.debugParams(DataPipelineAgentLogId.DPA000006.getLogMessage(), new Object[]{interaction});
        return interaction;
    }

    /**
     * Builds the id input from the properties plus fixed keys for the type id and each set
     * reference. For example, properties {host: "a"}, type "call" and tail "t1" give the keys
     * host, typeId and tail; setting a head adds "head".
     */
    private Uuid generateUuid() {

        Map<String, PropertySetProto.Value> entriesNewMap = new HashMap<>();
        if (propertySet != null) {
            entriesNewMap.putAll(propertySet.getEntriesMap());
        }
        // These fixed keys are written after the properties, so a property named "typeId", "head",
        // "tail", "context" or "upstream" is overridden in the id input.
        entriesNewMap.put("typeId", BuilderUtil.getStringValue(interactionTypeId));

        if (upstreamInteraction != null && upstreamInteraction != IdReferencePlaceholder.getDefaultInstance()) {
            entriesNewMap.put("upstream", BuilderUtil.getStringValue(upstreamInteraction.getClientTemporaryId()));
        }
        if (headEntity != null && headEntity != IdReferencePlaceholder.getDefaultInstance()) {
            entriesNewMap.put("head", BuilderUtil.getStringValue(headEntity.getClientTemporaryId()));
        }
        // The tail is added without a sentinel check because build has already returned null when
        // it was unset.
        entriesNewMap.put("tail", BuilderUtil.getStringValue(tailEntity.getClientTemporaryId()));
        if (contextEntity != null && contextEntity != IdReferencePlaceholder.getDefaultInstance()) {
            entriesNewMap.put("context", BuilderUtil.getStringValue(contextEntity.getClientTemporaryId()));
        }

        // Only the entries map feeds the id; attributes and the display name never change the
        // derived client temporary id.
        PropertySet propertySetUuidGen = PropertySet.newBuilder().putAllEntries(entriesNewMap).build();

        Uuid interactionId;
        if(entriesNewMap.isEmpty()) {
            interactionId = Uuid.createRandomId();
        } else {
            interactionId = Uuid.generateUuId(propertySetUuidGen);
        }
        return interactionId;
    }

    @Override
    public String toString() {
        return "InteractionBuilder{" +
                "interactionTypeId=" + interactionTypeId +
                ", displayName=" + displayName +
                ", clientTemporaryId=" + clientTemporaryId +
                ", headEntity=" + headEntity +
                ", tailEntity=" + tailEntity +
                ", propertySet=" + propertySet +
                ", attributes=" + attributes +
                ", contextEntity=" + contextEntity +
                ", upstreamInteraction=" + upstreamInteraction +
                '}';
    }
}
