/*
 * Builds an EntityRelationship protobuf linking a child entity to a parent entity under a type id.
 * Parent and child start as the shared default placeholder, which build compares by reference to
 * detect an endpoint that was never set. In that case, or when the type id is null, it logs a
 * warning and returns null. When no client temporary id was given, one is derived from the type id
 * and the two endpoints' temporary ids.
 */
package com.fenvetra.datapipeline.agent.metadata.builder.entityrelationship;

import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto.PropertySet;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import com.fenvetra.datapipeline.agent.metadata.builder.util.IdReferencePlaceholder;
import com.fenvetra.datapipeline.agent.metadata.identifier.Uuid;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashMap;
import java.util.Map;

public class EntityRelationshipBuilder {

    private static final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_METADATA_BUILDER + "EntityRelationship");

    private final String typeId;
    /**
     * Identity with getDefaultInstance() marks "not set", so replacing this sentinel with any new
     * placeholder, even an equal one, counts as set.
     */
    private IdReferencePlaceholder parentEntity = IdReferencePlaceholder.getDefaultInstance();
    private IdReferencePlaceholder childEntity = IdReferencePlaceholder.getDefaultInstance();
    private String clientTemporaryId;

    public EntityRelationshipBuilder(String typeId) {
        this.typeId = typeId;
    }
    
    public EntityRelationshipBuilder addParentEntity(String clientTemporaryId, Identifier entityIdentifier) {
        // A null or empty temporary id is ignored rather than rejected, leaving any earlier parent
        // in place.
        if(BuilderUtil.isStringEmpty(clientTemporaryId)) {
            return this;
        }
        this.parentEntity = new IdReferencePlaceholder(clientTemporaryId, entityIdentifier);
        return this;
    }
    
    public EntityRelationshipBuilder addChildEntity(String clientTemporaryId, Identifier entityIdentifier) {
        if(BuilderUtil.isStringEmpty(clientTemporaryId)) {
            return this;
        }
        this.childEntity = new IdReferencePlaceholder(clientTemporaryId, entityIdentifier);
        return this;
    }

    /**
     * An empty id is dropped, so build still falls back to the generated id instead of sending an
     * empty one.
     */
    public EntityRelationshipBuilder addClientTemporaryId(String clientTemporaryId) {
        if(BuilderUtil.isStringEmpty(clientTemporaryId)) {
            return this;
        }
        this.clientTemporaryId = clientTemporaryId;
        return this;
    }

    public EntityRelationship build() {
        if (typeId == null) {
            logger.warn(DataPipelineAgentLogId.DPA000051.getLogMessage());
            return null;
        }
        if (parentEntity == null || parentEntity == IdReferencePlaceholder.getDefaultInstance()) {
            logger.warn(DataPipelineAgentLogId.DPA000052.getLogMessage());
            return null;
        }
        if (childEntity == null || childEntity == IdReferencePlaceholder.getDefaultInstance() ) {
            logger.warn(DataPipelineAgentLogId.DPA000053.getLogMessage());
            return null;
        }
        // The parent becomes the only right-side entity and the child the left entity; calling
        // addParentEntity twice replaces the parent rather than adding a second right entity.
        EntityRelationship entityRelationship = EntityRelationship.newBuilder()
                .setTypeId(typeId)
                .addRightEntities(parentEntity.getIdReference())
                .setLeftEntity(childEntity.getIdReference())
                .setObservedAtTime(System.currentTimeMillis())
                .setClientTemporaryId((clientTemporaryId == null) ?  this.generateUuid().toString() : clientTemporaryId)
                .build();
        logger.debugParams(DataPipelineAgentLogId.DPA000054.getLogMessage(), new Object[]{entityRelationship});
        return entityRelationship;
    }

    /**
     * The id input holds just three keys. For example, type "runsOn", parent "p1" and child "c1"
     * always give the same input, so repeated builds for the same pair get the same client
     * temporary id.
     */
    private Uuid generateUuid() {

        Map<String, PropertySetProto.Value> entriesNewMap = new HashMap<>();
        entriesNewMap.put("typeId", BuilderUtil.getStringValue(typeId));
        entriesNewMap.put("parent", BuilderUtil.getStringValue(parentEntity.getClientTemporaryId()));
        entriesNewMap.put("child", BuilderUtil.getStringValue(childEntity.getClientTemporaryId()));
        PropertySet propertySetUuidGen = PropertySet.newBuilder().putAllEntries(entriesNewMap).build();


        Uuid entityRelationshipId;
        if(entriesNewMap.isEmpty()) {
            entityRelationshipId = Uuid.createRandomId();
        } else {
            entityRelationshipId = Uuid.generateUuId(propertySetUuidGen);
        }
        return entityRelationshipId;
    }

    @Override
    public String toString() {
        return "EntityRelationshipBuilder{" +
                "typeId=" + typeId +
                ", clientTemporaryId=" + clientTemporaryId +
                ", parentEntity=" + parentEntity +
                ", childEntity=" + childEntity +
                '}';
    }
}
