/*
 * Turns data-pipeline agent payloads into registered interactions and entities and reports metrics
 * against them. On send or receive, reportMetricsForInteraction resolves an interaction
 * identifier, from either a ready-made Interaction in the payload or its DataFlowInfo plus BT
 * info, and passes it to the metric manager with a head flag. handleEntity then registers the
 * payload's target entity and reports entity metrics. The metadata registry holds the shared
 * entities, interactions and relationships. Construction builds the service-instance property set
 * first, because the message-processor instance entity is built from it.
 */
package com.fenvetra.datapipeline.agent.service;

import com.appdynamics.datapipeline.model.entity.DataPipelineEntityTypes;
import com.appdynamics.datapipeline.model.entityrelationship.DataPipelineEntityRelationshipTypes;
import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.IdReference;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.fenvetra.agent.metricgeneration.MetricGenerationService;
import com.fenvetra.datapipeline.agent.common.BTInfo;
import com.fenvetra.datapipeline.agent.common.DataFlowInfo;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.metadata.builder.entity.EntityBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.entityrelationship.EntityRelationshipBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.interaction.InteractionBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import com.fenvetra.datapipeline.agent.metadata.registration.DataPipelineMetadataRegistry;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricManager;
import com.fenvetra.datapipeline.agent.metric.MetricAggregatorFactory;
import com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesInfo;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashMap;
import java.util.Map;

public class AgentDataProcessor {

    public static final String DEMARCATOR = ".";
    public static final String APP_NAME = "appName";
    public static final String SERVICE_NAME = "serviceName";
    public static final String SERVICE_INSTANCE_NAME = "serviceInstanceName";

    private static final String LOGGER_NAME =
            DataPipelineAgentLogContext.DATA_PIPELINE_METRIC + AgentDataProcessor.class.getSimpleName();
    private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_NAME);

    private final DataPipelineMetadataRegistry metadataRegistry;
    private final DataPipelineMetricManager metricManager;
    private final MetricGenerationService metricGenerationService;
    private final DataPipelinePropertiesInfo dataPipelinePropertiesInfo;
    /**
     * Built once in the constructor and never rebuilt, so it reflects the application, tier and
     * node names as they were at construction.
     */
    private final Entity messageProcessorInstanceEntity;
    private final PropertySetProto.PropertySet.Builder serviceInstancePropertiesBuilder;

    public AgentDataProcessor(DataPipelineServiceComponent dataPipelineServiceComponent) {
        this.metadataRegistry = dataPipelineServiceComponent.getDataPipelineMetadataRegistry();
        this.metricManager = new DataPipelineMetricManager(dataPipelineServiceComponent.getDataPipelineMetricsRegistry());
        this.metricGenerationService = dataPipelineServiceComponent.getMetricGenerationService();
        this.dataPipelinePropertiesInfo = dataPipelineServiceComponent.getDataPipelinePropertiesInfo();
        // Must run before createMessageProcessorInstanceEntity, which reads this builder; swapping
        // the two lines would hit a null builder.
        this.serviceInstancePropertiesBuilder = buildServiceInstancePropertiesBuilder();
        this.messageProcessorInstanceEntity = createMessageProcessorInstanceEntity();
    }

    /**
     * Returns the builder this processor holds, not a copy, so a caller's changes are seen by
     * later readers of it but not by the entity that was already built.
     */
    public PropertySetProto.PropertySet.Builder getServiceInstancePropertiesBuilder() {
        return serviceInstancePropertiesBuilder;
    }

    public Entity getMessageProcessorInstanceEntity() {
        return messageProcessorInstanceEntity;
    }

    public Entity getRegisteredEntity(String key) {
        return metadataRegistry.getRegisteredStringEntity(key);
    }

    public Interaction getRegisteredInteraction(String key) {
        return metadataRegistry.getRegisteredStringInteraction(key);
    }

    public long getLastAggregateTime() {
        // The cast requires the service's aggregator factory to be a MetricAggregatorFactory; any
        // other type throws ClassCastException.
        return ((MetricAggregatorFactory) metricGenerationService.getMetricAggregatorFactory()).getLastAggregateTime();
    }

    /**
     * A send reports interaction metrics with the head flag set to true, then handles the target
     * entity.
     */
    public void onDataSend(DataPipelineAgentPayload dataPipelineAgentPayload) {
        reportMetricsForInteraction(dataPipelineAgentPayload, true);
        handleEntity(dataPipelineAgentPayload);
    }

    /**
     * A receive follows the same order as a send but reports with the head flag set to false.
     */
    public void onDataReceive(DataPipelineAgentPayload dataPipelineAgentPayload) {
        reportMetricsForInteraction(dataPipelineAgentPayload, false);
        handleEntity(dataPipelineAgentPayload);
    }

    public void handleEntity(DataPipelineAgentPayload dataPipelineAgentPayload) {
        Entity targetEntity = dataPipelineAgentPayload.getTargetEntity();
        // A payload without a target entity skips entity handling; when the registry returns no
        // identifier, only a trace line is written and no entity metrics are reported.
        if (targetEntity != null) {
            Identifier identifier = metadataRegistry.getOrCreateEntity(targetEntity);
            if (identifier != null) {
                metricManager.reportMetricsForEntity(identifier, dataPipelineAgentPayload,
                        dataPipelineAgentPayload.getMetricTargets());
            } else {
                logger.trace(String.format(DataPipelineAgentLogId.DPA000064.getLogMessage(), targetEntity));
            }
        }
    }

    public void relateEntities(Entity childEntity, Entity parentEntity, DataPipelineEntityRelationshipTypes relationshipType) {
        // The lookup key is built from the parent's client temporary id, then the child's, so the
        // same pair in the other order gives a different key.
        EntityRelationship entityRelationship = metadataRegistry.getRegisteredStringEntityRelationship(
                BuilderUtil.getStringForEntityRelationship(parentEntity.getClientTemporaryId(), childEntity.getClientTemporaryId()));
        // If no relationship is registered yet, a new builder of the given type is used; otherwise
        // the existing relationship is passed on and relationshipType is not read.
        if (entityRelationship == null) {
            metadataRegistry.getOrCreateEntityRelationship(parentEntity, childEntity,
                    new EntityRelationshipBuilder(relationshipType.getTypeId()));
        } else {
            metadataRegistry.getOrCreateEntityRelationship(parentEntity, childEntity, entityRelationship);
        }
    }

    private void reportMetricsForInteraction(DataPipelineAgentPayload dataPipelineAgentPayload, boolean isHead) {
        Interaction interaction = dataPipelineAgentPayload.getInteraction();
        Identifier interactionId = null;
        DataPipelineInteractionTypes dataPipelineInteractionType = null;
        // A ready-made interaction takes precedence over data flow info; the interaction type
        // comes from the payload itself, not from the data flow.
        if (interaction != null) {
            interactionId = handleInteraction(interaction);
            dataPipelineInteractionType = dataPipelineAgentPayload.getDataPipelineInteractionType();
        } else if (dataPipelineAgentPayload.getDataFlowInfo() != null) {
            interactionId = handleDataFlow(dataPipelineAgentPayload.getDataFlowInfo(), dataPipelineAgentPayload.getBtInfo());
            dataPipelineInteractionType = dataPipelineAgentPayload.getDataFlowInfo().getDataPipelineInteractionType();
        } else {
            // When the payload has neither form, the identifier stays null, so the trace branch
            // below also runs after this warning.
            logger.warn(DataPipelineAgentLogId.DPA000033.getLogMessage());
        }

        if (interactionId != null) {
            metricManager.reportMetricsForInteraction(interactionId.getId(), dataPipelineInteractionType, isHead,
                    dataPipelineAgentPayload, dataPipelineAgentPayload.getMetricTargets());
        } else {
            // Logs whichever form was present: the interaction, or else the data flow info, which
            // is null in the warning case above.
            logger.trace(String.format(DataPipelineAgentLogId.DPA000034.getLogMessage(),
                    (interaction == null ? dataPipelineAgentPayload.getDataFlowInfo() : interaction)));
        }
    }

    private Identifier handleInteraction(Interaction interaction) {
        Entity sourceEntity = null;
        IdReference headEntityIdRef = interaction.getHeadEntity();
        // Head and context entities are optional; each is looked up only when its id reference
        // carries an identifier, otherwise null goes to the registry.
        if (headEntityIdRef.hasIdentifier()) {
            sourceEntity = metadataRegistry.getRegisteredEntity(headEntityIdRef.getClientTemporaryId());
        }
        // The tail (sink) entity is always looked up, whether or not its reference has an
        // identifier.
        Entity sinkEntity = metadataRegistry.getRegisteredEntity(interaction.getTailEntity().getClientTemporaryId());
        Entity contextEntity = null;
        IdReference contextEntityIdRef = interaction.getContextEntity();
        if (contextEntityIdRef.hasIdentifier()) {
            contextEntity = metadataRegistry.getRegisteredEntity(contextEntityIdRef.getClientTemporaryId());
        }
        return metadataRegistry.getOrCreateInteraction(sourceEntity, sinkEntity, contextEntity, interaction);
    }

    /**
     * Registers an interaction built from the data flow info, with the BT properties added.
     */
    private Identifier handleDataFlow(DataFlowInfo dataFlowInfo, BTInfo btInfo) {
        // Data flow properties go in first and BT properties second, so under protobuf map
        // semantics a BT name or entry-point key replaces a data flow property with the same key.
        PropertySetProto.PropertySet propertySet = PropertySetProto.PropertySet.newBuilder()
                .putAllEntries(dataFlowInfo.getProperties()).putAllEntries(getBTProperties(btInfo))
                .build();
        InteractionBuilder interactionBuilder = new InteractionBuilder(dataFlowInfo.getDataPipelineInteractionType().getTypeId(),
                propertySet);
        interactionBuilder.addAllAttributes(dataFlowInfo.getAttributes());
        // Unlike handleInteraction, the source, sink and context entities are taken as they are
        // from the data flow info rather than resolved through the registry.
        return metadataRegistry.getOrCreateInteraction(dataFlowInfo.getSourceEntity(),
                dataFlowInfo.getSinkEntity(), dataFlowInfo.getContextEntity(),
                interactionBuilder);
    }

    private Map<String, PropertySetProto.Value> getBTProperties(BTInfo btInfo) {
        Map<String, PropertySetProto.Value> properties = new HashMap<>();
        // With no BT info the map stays empty, and the interaction carries only the data flow
        // properties.
        if (btInfo != null) {
            properties.put(BTInfo.BT_NAME, BuilderUtil.getStringValue(btInfo.getBtName()));
            properties.put(BTInfo.BT_ENTRYPOINT_TYPE, BuilderUtil.getStringValue(btInfo.getBtEntryPointType()));
        }
        return properties;
    }

    private Entity createMessageProcessorInstanceEntity() {
        // build() takes a snapshot of the builder, so later changes to the shared builder don't
        // alter this entity.
        EntityBuilder entityBuilder = new EntityBuilder(serviceInstancePropertiesBuilder.build(),
                DataPipelineEntityTypes.MESSAGE_PROCESSOR_INSTANCE.getTypeId());
        // The display name joins tier and node with a dot: tier "orders" and node "node1" give
        // "orders.node1".
        String displayName = dataPipelinePropertiesInfo.getTierName() + DEMARCATOR +
                dataPipelinePropertiesInfo.getNodeName();
        entityBuilder.addDisplayName(displayName);
        return entityBuilder.build();
    }

    private PropertySetProto.PropertySet.Builder buildServiceInstancePropertiesBuilder() {
        // Stores the application, tier and node names under the appName, serviceName and
        // serviceInstanceName keys, each as a string value.
        return PropertySetProto.PropertySet.newBuilder()
                .putEntries(APP_NAME, BuilderUtil.getStringValue(dataPipelinePropertiesInfo.getApplicationName()))
                .putEntries(SERVICE_NAME, BuilderUtil.getStringValue(dataPipelinePropertiesInfo.getTierName()))
                .putEntries(SERVICE_INSTANCE_NAME, BuilderUtil.getStringValue(dataPipelinePropertiesInfo.getNodeName()));
    }
}
