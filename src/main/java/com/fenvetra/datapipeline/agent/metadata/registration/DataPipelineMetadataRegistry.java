/*
 * Tracks the entities, interactions and entity relationships the agent wants registered. For each
 * kind it keeps three maps: a pending map keyed by client temporary id, a registered map pairing
 * the returned identifier with the object sent, and a registered lookup keyed by a string derived
 * from the object's properties. The getOrCreate methods queue new or changed objects as pending
 * and return an identifier only after a registration response has been applied, so they return
 * null until then. The constructor schedules a task holding this registry and the channel, and
 * updateMetadataRegistry applies a response by moving each success from pending to registered. All
 * writes go through the synchronized modify methods and reset, while lookups read the concurrent
 * maps without locking.
 */
package com.fenvetra.datapipeline.agent.metadata.registration;

import com.appdynamics.datapipeline.model.entity.DataPipelineEntityTypes;
import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionResponse;
import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.EntityRelationshipIdResult;
import com.appdynamics.edge.platform.proto.v1.EntityRelationshipIdentifier;
import com.appdynamics.edge.platform.proto.v1.IdResult;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.appdynamics.edge.platform.proto.v1.InteractionIdResult;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.datapipeline.agent.metadata.builder.entityrelationship.EntityRelationshipBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.interaction.InteractionBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderConstants;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import com.fenvetra.datapipeline.agent.metadata.builder.util.KafkaBuilderUtils;
import com.fenvetra.datapipeline.agent.metadata.communication.channel.DataPipelineMetadataChannel;
import com.fenvetra.datapipeline.agent.metadata.util.VersionUtil;
import com.fenvetra.datapipeline.agent.service.DataPipelineServiceComponent;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentConstants;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registry which takes in metadata as needed, but only registers metadata that haven't been registered
 * yet or have been updated
 */
public class DataPipelineMetadataRegistry {
    private final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_ENTITY_REGISTRY + this.getClass().getSimpleName());
    /**
     * Registered interactions keyed by client temporary id, each paired with the identifier from
     * the ingestion response. The stored Interaction is the version that VersionUtil compares
     * against later submissions to decide whether one counts as changed.
     */
    private final ADConcurrentHashMap<String, IdentifierObjectPair<Identifier, Interaction>> registeredInteractions = new BoundedConcurrentHashMap(getMaxInteractionsToBeRegistered(), DataPipelineAgentConstants.SERVICE_NAME, "DataPipelineRegistry-RegisteredInteractions-limit");
    /**
     * Interactions waiting to be sent, keyed by client temporary id. A put for an id that is
     * already pending replaces the older version, so only the latest one is sent.
     */
    private final ADConcurrentHashMap<String, Interaction> unRegisteredInteractions = new BoundedConcurrentHashMap(getMaxInteractionsToBeRegistered(), DataPipelineAgentConstants.SERVICE_NAME, "DataPipelineRegistry-UnRegisteredInteractions-limit");
    /**
     * Registered interactions keyed by the string built from their head, tail and context entity
     * strings. An interaction gets an entry here only when that string is non-empty.
     */
    private final ADConcurrentHashMap<String, Interaction> registeredStringInteractions = new BoundedConcurrentHashMap(getMaxInteractionsToBeRegistered(), DataPipelineAgentConstants.SERVICE_NAME, "DataPipelineRegistry-RegisteredStringInteractions-limit");
    /**
     * Entities waiting to be sent, keyed by client temporary id. The latest version queued for an
     * id replaces any earlier one.
     */
    private final ADConcurrentHashMap<String, Entity> unRegisteredEntities = new BoundedConcurrentHashMap(getMaxEntitiesToBeRegistered(), DataPipelineAgentConstants.SERVICE_NAME, "DataPipelineRegistry-UnRegisteredEntities-limit");
    /**
     * Registered entities keyed by client temporary id, paired with their identifier. Both the
     * version checks and the identifier lookups read this map.
     */
    private final ADConcurrentHashMap<String, IdentifierObjectPair<Identifier, Entity>> registeredEntities = new BoundedConcurrentHashMap(getMaxEntitiesToBeRegistered(), DataPipelineAgentConstants.SERVICE_NAME, "DataPipelineRegistry-RegisteredEntities-limit");
    /**
     * Registered entities keyed by a type-specific string from getStringForEntity. Only the four
     * entity types that method handles ever get an entry.
     */
    private final ADConcurrentHashMap<String, Entity> registeredStringEntities = new BoundedConcurrentHashMap(getMaxEntitiesToBeRegistered(), DataPipelineAgentConstants.SERVICE_NAME, "DataPipelineRegistry-RegisteredStringEntities-limit");
    /**
     * Relationships waiting to be sent, keyed by client temporary id.
     */
    private final ADConcurrentHashMap<String, EntityRelationship> unRegisteredEntityRelationships = new BoundedConcurrentHashMap(getMaxEntityRelationshipsToBeRegistered(), DataPipelineAgentConstants.SERVICE_NAME, "DataPipelineRegistry-UnRegisteredEntityRelationships-limit");
    /**
     * Registered relationships keyed by client temporary id. Whether a relationship is queued
     * depends only on the presence of its key here, not on its contents.
     */
    private final ADConcurrentHashMap<String, IdentifierObjectPair<EntityRelationshipIdentifier, EntityRelationship>> registeredEntityRelationships = new BoundedConcurrentHashMap(getMaxEntityRelationshipsToBeRegistered(), DataPipelineAgentConstants.SERVICE_NAME, "DataPipelineRegistry-RegisteredEntityRelationships-limit");
    /**
     * Registered relationships keyed by a string built from the client temporary ids of their
     * first right entity and their left entity.
     */
    private final ADConcurrentHashMap<String, EntityRelationship> registeredStringEntityRelationships = new BoundedConcurrentHashMap(getMaxEntityRelationshipsToBeRegistered(), DataPipelineAgentConstants.SERVICE_NAME, "DataPipelineRegistry-RegisteredStringEntityRelationships-limit");

    private final DataPipelineMetadataRegisterTask dataPipelineMetadataRegisterTask;

    /**
     * Set by createScheduledJobs, which the constructor calls, and used by cancelScheduledJobs.
     */
    private IAgentScheduledFuture metadataRegisterScheduledJob;

    /**
     * Holds the identifier returned by registration together with the exact object that was sent.
     * The fields are set only in the constructor. As a non-static inner class, each instance also
     * keeps a reference to the enclosing registry.
     */
    private class IdentifierObjectPair<I, T> {
        private I identifier;
        private T object;

        IdentifierObjectPair(I identifier, T object) {
            this.identifier = identifier;
            this.object = object;
        }

        public I getIdentifier() {
            return identifier;
        }

        public T getObject() {
            return object;
        }
    }

    public DataPipelineMetadataRegistry(DataPipelineMetadataChannel dataPipelineMetadataChannel,
                                        DataPipelineServiceComponent dataPipelineServiceComponent,
                                        int initialDelayInSecs) {
        // The task must exist before createScheduledJobs runs, because that method schedules this
        // field and would otherwise pass null. Field initializers have already run at this point,
        // so every map exists before the task can first touch the registry.
        dataPipelineMetadataRegisterTask = new DataPipelineMetadataRegisterTask(this, dataPipelineMetadataChannel);
        createScheduledJobs(dataPipelineServiceComponent.getAgentScheduledExecutorService(), initialDelayInSecs);
    }

    /**
     * Reads only the registered map, so an entity that is still pending yields null, just as an
     * unknown one does.
     */
    public Entity getRegisteredEntity(String clientTemporaryId) {
        IdentifierObjectPair<Identifier, Entity> identifierObjectPair = registeredEntities.get(clientTemporaryId);
        if (identifierObjectPair == null) {
            return null;
        }
        return identifierObjectPair.getObject();
    }

    /**
     * Looks up a registered entity by the type-specific string from getStringForEntity. An input
     * that BuilderUtil.isStringEmpty rejects returns null without touching the map.
     */
    public Entity getRegisteredStringEntity(String entityString) {
        if (!BuilderUtil.isStringEmpty(entityString)) {
            return registeredStringEntities.get(entityString);
        }
        return null;
    }

    /**
     * Same lookup pattern as above, keyed by the combined head, tail and context string that
     * getStringForInteraction builds.
     */
    public Interaction getRegisteredStringInteraction(String interactionString) {
        if (!BuilderUtil.isStringEmpty(interactionString)) {
            return registeredStringInteractions.get(interactionString);
        }
        return null;
    }

    /**
     * Same lookup pattern, keyed by the string built from a relationship's first right entity and
     * its left entity.
     */
    public EntityRelationship getRegisteredStringEntityRelationship(String entityRelationshipString) {
        if (!BuilderUtil.isStringEmpty(entityRelationshipString)) {
            return registeredStringEntityRelationships.get(entityRelationshipString);
        }
        return null;
    }

    /**
     * Gets or creates an entity. The new entity is added to the list of entities to be registered.
     * If the entity has already been created & registered(based on client temp id & entity properties),
     * then this method retrieves the already registered entity id from its metadata
     *  @param entity Entity to register
     *
     */
    public Identifier getOrCreateEntity(Entity entity) {
        // Queuing comes before the lookup. The lookup still returns the identifier from the last
        // successful registration, so a changed entity keeps returning its old identifier until
        // the new version's response is applied.
        provisionEntities(entity);
        return getExistingEntity(entity);
    }

    /**
     * Gets or creates parent-child entity relationship.
     * The new relationship & entities are added to the list of entities to be registered.
     * <p>
     * Uses the entity relationship builder to create the relationship from the client temporary ids of
     * the entities.
     * If an entity relationship with that client temporary id has already been created & registered (based on its
     * client temp id) then this method retrieves the already registered entity relationshipId from its metadata
     * @param parent parent entity
     * @param child child entity
     * @param entityRelationshipBuilder entity relationship builder
     *
     */
    public EntityRelationshipIdentifier getOrCreateEntityRelationship(Entity parent, Entity child, EntityRelationshipBuilder entityRelationshipBuilder) {
        // The entities are queued first so that they travel in the same batch as the relationship.
        // If the builder returns null, the two following calls skip it and this method returns
        // null.
        provisionEntities(parent, child);
        EntityRelationship relationship =  buildEntityRelationship(parent, child, entityRelationshipBuilder);
        provisionEntityRelationship(relationship);
        return getExistingEntityRelationship(relationship);
    }

    /**
     * Gets or creates parent-child entity relationship.
     * The new relationship & entities are added to the list of entities to be registered.
     * <p>
     * If an entity relationship with that client temporary id has already been created & registered (based on its
     * client temp id) then this method retrieves the already registered entity relationshipId from its metadata
     * @param parent parent entity
     * @param child child entity
     * @param entityRelationship entity relationship
     *
     */
    public EntityRelationshipIdentifier getOrCreateEntityRelationship(Entity parent, Entity child, EntityRelationship entityRelationship) {
        // The relationship passed in may be null, in which case only the entities are queued and
        // null is returned.
        provisionEntities(parent, child);
        provisionEntityRelationship(entityRelationship);
        return getExistingEntityRelationship(entityRelationship);
    }

    /**
     * Gets or creates an interaction. The new interaction and entities are added to the list of interactions and entities to be registered.
     * <p>
     * Uses the interaction builder to create the interaction from the client temporary ids of
     * the entities.
     * If an interaction with that client temporary id has already been created & registered (based on client temp
     * ids & entity properties) then this method retrieves the already registered interactionId from its metadata
     *  @param source Interaction source. Can be null
     * @param sink Interaction sink
     * @param context Interaction context
     * @param interactionBuilder Interaction Builder. Can be null
     */
    public Identifier getOrCreateInteraction(Entity source, Entity sink, Entity context, InteractionBuilder interactionBuilder) {
        // The source and context may be null; provisionEntities skips nulls. If buildInteraction
        // rejects its inputs it returns null, and so does this method.
        provisionEntities(source, sink, context);
        Interaction interaction = buildInteraction(source, sink, context, interactionBuilder);
        provisionInteraction(interaction);
        return getExistingInteraction(interaction);
    }

    /**
     * Gets or creates an interaction. The new interaction and entities are added to the list of interactions and entities to be registered.
     *  @param source Interaction source. Can be null
     * @param sink Interaction sink
     * @param context Interaction context
     * @param interaction Interaction. Can be null
     */
    public Identifier getOrCreateInteraction(Entity source, Entity sink, Entity context, Interaction interaction) {
        // The caller supplies a prebuilt interaction, which may be null. Its entities are queued
        // the same way as in the builder overload.
        provisionEntities(source, sink, context);
        provisionInteraction(interaction);
        return getExistingInteraction(interaction);
    }

    public void createScheduledJobs(IAgentScheduledExecutorService executorService, int initialDelayInSecs) {
        // Runs the register task repeatedly, waiting DEFAULT_REGISTRATION_INTERVAL seconds between
        // the end of one run and the start of the next, with the first run after
        // initialDelayInSecs.
        metadataRegisterScheduledJob = executorService.scheduleWithFixedDelay(dataPipelineMetadataRegisterTask, initialDelayInSecs,
                DataPipelineAgentConstants.DEFAULT_REGISTRATION_INTERVAL, AgentTimeUnit.SECONDS);
    }

    public void cancelScheduledJobs() {
        // Passes true to cancel. Assumes createScheduledJobs has already set the field, which the
        // constructor guarantees.
        metadataRegisterScheduledJob.cancel(true);
    }

    IAgentScheduledFuture getMetadataRegisterScheduledJob() {
        return metadataRegisterScheduledJob;
    }

    /**
     * The request maps must be keyed by the client temporary ids that were sent, because each
     * result is matched back to its object by that id. The counters count only successes. A
     * failure is logged with its id and error status and left in the pending map, so the next run
     * sends it again.
     */
    void updateMetadataRegistry(EntityIngestionResponse entityIngestionResponse, Map<String, Entity> requestEntitiesMap, Map<String, Interaction> requestInteractionsMap, Map<String, EntityRelationship> requestEntityRelationshipsMap) {
        int registeredEntities = 0;
        int registeredInteractions = 0;
        int registeredEntityRelationships = 0;

        // Example: a response with three entity results, one of them an error, ends with
        // registeredEntities at 2 and one error logged. If an id is missing from
        // requestEntitiesMap, the lookup yields null and modifyEntityRegistry returns early, but
        // the success is still counted.
        for (IdResult idResult : entityIngestionResponse.getEntityIdsList()) {
            if (!idResult.hasErrorStatus()) {
                registeredEntities++;
                Identifier identifier =  idResult.getIdentifier();
                String clientTemporaryId = idResult.getClientTemporaryId();
                // Passes the object that was actually sent rather than the current pending one.
                // The version comparison in modifyEntityRegistry can then tell whether a newer
                // version was queued while the request was in flight.
                modifyEntityRegistry(requestEntitiesMap.get(clientTemporaryId), identifier, true);
            } else {
                logger.error(String.format(DataPipelineAgentLogId.DPA000030.getLogMessage(), idResult.getClientTemporaryId(), idResult.getErrorStatus()));
            }
        }

        // Entities are applied before interactions because getStringForInteraction builds its
        // string from entities in registeredEntities. Entities registered in this same response
        // must already be there.
        for (InteractionIdResult interactionIdResult : entityIngestionResponse.getInteractionIdsList()) {
            if (!interactionIdResult.getResult().hasErrorStatus()) {
                registeredInteractions++;
                Identifier identifier = interactionIdResult.getResult().getIdentifier();
                String clientTemporaryId = interactionIdResult.getResult().getClientTemporaryId();
                modifyInteractionRegistry(requestInteractionsMap.get(clientTemporaryId), identifier, true);
            } else {
                logger.error(String.format(DataPipelineAgentLogId.DPA000029.getLogMessage(), interactionIdResult.getResult().getClientTemporaryId(), interactionIdResult.getResult().getErrorStatus()));
            }
        }


        // Unlike entities and interactions, relationships are removed from the pending map
        // whenever their result succeeds, without any version comparison.
        for (EntityRelationshipIdResult entityRelationshipIdResult : entityIngestionResponse.getEntityRelationshipIdsList()) {
            if (!entityRelationshipIdResult.hasErrorStatus()) {
                ++registeredEntityRelationships;
                EntityRelationshipIdentifier entityRelationshipIdentifier = entityRelationshipIdResult.getEntityRelationshipId();
                String clientTemporaryId = entityRelationshipIdResult.getClientTemporaryId();
                modifyEntityRelationshipRegistry(requestEntityRelationshipsMap.get(clientTemporaryId),
                        entityRelationshipIdentifier, true);
            } else {
                logger.error(String.format(DataPipelineAgentLogId.DPA000056.getLogMessage(),
                        entityRelationshipIdResult.getClientTemporaryId(), entityRelationshipIdResult.getErrorStatus()));
            }
        }
        logger.info(String.format(DataPipelineAgentLogId.DPA000012.getLogMessage(), registeredEntities));
        logger.info(String.format(DataPipelineAgentLogId.DPA000013.getLogMessage(), registeredInteractions));
        logger.info(String.format(DataPipelineAgentLogId.DPA000057.getLogMessage(), registeredEntityRelationships));
    }

    /**
     * True when at least one of the three pending maps is non-empty.
     */
    boolean anyMetadataToRegister() {
        return unRegisteredInteractions.size() > 0 || unRegisteredEntities.size() > 0 ||
                unRegisteredEntityRelationships.size() > 0;
    }

    List<Entity> getUnregisteredEntities() {
        // Returns a new list, so the caller can change it without affecting the pending map.
        return new ArrayList<>(unRegisteredEntities.getAllValues());
    }

    List<Interaction> getUnregisteredInteractions() {
        return new ArrayList<>(unRegisteredInteractions.getAllValues());
    }

    List<EntityRelationship>  getUnregisteredEntityRelationships() {
        return new ArrayList<>(unRegisteredEntityRelationships.getAllValues());
    }

    /**
     * The three capacity getters only read constants, so they can be called from the field
     * initializers before the constructor body runs.
     */
    private int getMaxInteractionsToBeRegistered() {
        return DataPipelineAgentConstants.MAX_INTERACTION_REGISTER;
    }

    private int getMaxEntityRelationshipsToBeRegistered() {
        return DataPipelineAgentConstants.MAX_ENTITY_RELATIONSHIPS_REGISTER;
    }

    private int getMaxEntitiesToBeRegistered() {
        return DataPipelineAgentConstants.MAX_ENTITY_REGISTER;
    }

    private void provisionEntities(Entity... entities) {
        // Varargs let each getOrCreate method pass all its entities at once. Null entries are
        // skipped, which is why a null source or context is allowed.
        for (Entity entity: entities) {
            if (entity != null && shouldRegisterEntity(entity)) {
                // If entity has been modified & not registered, then add it for registration
                modifyEntityRegistry(entity, null, false);
                // Logged only when the entity was queued by the check above.
                logger.debugParams(DataPipelineAgentLogId.DPA000009.getLogMessage(), entity);
            }
        }
    }

    /**
     * Returns the identifier of the last registered version even if a newer version is pending.
     * Returns null if the entity has never been registered.
     */
    private Identifier getExistingEntity(Entity entity) {
        if (entity == null) {
            return null;
        }
        IdentifierObjectPair<Identifier, Entity> registered = registeredEntities.get(entity.getClientTemporaryId());
        // If entity already registered, then get existing entityId
        return registered != null ? registered.getIdentifier(): null;
    }

    /**
     * An entity is queued when its id has never been registered, or when VersionUtil finds its
     * version differs from the registered one. Example: an entity registered at one version and
     * then submitted at another is queued again under the same id.
     */
    private boolean shouldRegisterEntity(Entity entity) {
        IdentifierObjectPair<Identifier, Entity> registered = registeredEntities.get(entity.getClientTemporaryId());
        return registered == null ||
                // OR entity has already been registered, but now has a new version
                !VersionUtil.areEntityVersionsEqual(entity, registered.getObject());
    }

    private void provisionInteraction(Interaction interaction) {
        // Null arrives here when a build step rejected its inputs.
        if (interaction == null) {
            return;
        }
        if (shouldRegisterInteraction(interaction)) {
            modifyInteractionRegistry(interaction, null, false);
            logger.debugParams(DataPipelineAgentLogId.DPA000008.getLogMessage(), interaction);
        }
    }

    /**
     * Same rule as getExistingEntity: the last registered identifier, or null.
     */
    private Identifier getExistingInteraction(Interaction interaction) {
        if (interaction == null) {
            return null;
        }
        IdentifierObjectPair<Identifier, Interaction> registered = registeredInteractions.get(interaction.getClientTemporaryId());
        return registered != null ? registered.getIdentifier(): null;
    }

    /**
     * Same rule as shouldRegisterEntity, applied to interactions.
     */
    private boolean shouldRegisterInteraction(Interaction interaction) {
        IdentifierObjectPair<Identifier, Interaction> registered = registeredInteractions.get(interaction.getClientTemporaryId());
        return registered == null ||
                !VersionUtil.areInteractionVersionsEqual(interaction, registered.getObject());
    }

    private void provisionEntityRelationship(EntityRelationship entityRelationship) {
        // Null arrives here when buildEntityRelationship rejected its inputs.
        if (entityRelationship == null) {
            return;
        }
        if (shouldRegisterEntityRelationship(entityRelationship)) {
            modifyEntityRelationshipRegistry(entityRelationship, null, false);
            logger.debugParams(DataPipelineAgentLogId.DPA000055.getLogMessage(), entityRelationship);
        }
    }

    // Relationships are registered once per client temporary id; version changes are not checked
    private boolean shouldRegisterEntityRelationship(EntityRelationship entityRelationship) {
        String clientTemporaryId = entityRelationship.getClientTemporaryId();
        // Only the registered map is checked. A relationship already pending is put again,
        // replacing the pending value for that id.
        return !registeredEntityRelationships.containsKey(clientTemporaryId);
    }

    private EntityRelationshipIdentifier getExistingEntityRelationship(EntityRelationship entityRelationship) {
        if (entityRelationship == null) {
            return null;
        }
        IdentifierObjectPair<EntityRelationshipIdentifier, EntityRelationship> registered =
                registeredEntityRelationships.get(entityRelationship.getClientTemporaryId());
        return registered != null ? registered.getIdentifier(): null;
    }

    /**
     * Synchronized because the containsKey, get and remove sequence must not interleave with
     * another writer. When registered is false, identifier is ignored and may be null.
     */
    private synchronized void modifyEntityRegistry(Entity entity, Identifier identifier, boolean registered) {
        if (entity == null) {
            return;
        }
        String clientTemporaryId = entity.getClientTemporaryId();

        if (registered) {
            // A new registration for the same id replaces the older pair, so later lookups return
            // the newest identifier.
            registeredEntities.put(clientTemporaryId, new IdentifierObjectPair<>(identifier, entity));
            // Add in registered entities string
            String entityString = getStringForEntity(entity.getProperties(), entity.getTypeId());
            // getStringForEntity returns null for types it does not handle, and such entities get
            // no string entry.
            if (!BuilderUtil.isStringEmpty(entityString)) {
                registeredStringEntities.put(entityString, entity);
            }
            // Removes the pending entry only if it matches the version that was registered.
            // Example: version A is sent, version B is queued while the request is in flight, and
            // the response for A arrives. The versions differ, so B stays pending for the next
            // run.
            if (unRegisteredEntities.containsKey(clientTemporaryId) &&
                    VersionUtil.areEntityVersionsEqual(entity, unRegisteredEntities.get(clientTemporaryId))) {
                unRegisteredEntities.remove(clientTemporaryId);
            }
        } else {
            // Checks again under the lock, because provisionEntities checked without one and
            // another thread may have registered the entity in between.
            if (shouldRegisterEntity(entity)) {
                unRegisteredEntities.put(clientTemporaryId, entity);
            }
        }
    }

    private synchronized void modifyInteractionRegistry(Interaction interaction, Identifier identifier, boolean registered) {
        if (interaction == null) {
            return;
        }
        String clientTemporaryId = interaction.getClientTemporaryId();

        if (registered) {
            registeredInteractions.put(clientTemporaryId, new IdentifierObjectPair<>(identifier, interaction));
            // The string depends on the head, tail and context entities already being in
            // registeredEntities. It is empty or null otherwise, and then no string entry is
            // added.
            String interactionString = getStringForInteraction(interaction.getProperties());
            if (!BuilderUtil.isStringEmpty(interactionString)) {
                registeredStringInteractions.put(interactionString, interaction);
            }
            // Same version comparison as for entities, so an interaction re-queued while its
            // request was in flight stays pending.
            if (unRegisteredInteractions.containsKey(clientTemporaryId) &&
                    VersionUtil.areInteractionVersionsEqual(interaction, unRegisteredInteractions.get(clientTemporaryId))) {
                unRegisteredInteractions.remove(clientTemporaryId);
            }
        } else {
            if (shouldRegisterInteraction(interaction)) {
                unRegisteredInteractions.put(clientTemporaryId, interaction);
            }
        }
    }

    /**
     * Synchronized for the same reason as the other modify methods: the check and the write must
     * happen together.
     */
    private synchronized void modifyEntityRelationshipRegistry(EntityRelationship entityRelationship,
                                                               EntityRelationshipIdentifier identifier,
                                                               boolean registered) {
        if (entityRelationship == null) {
            return;
        }
        String clientTemporaryId = entityRelationship.getClientTemporaryId();

        if (registered) {
            registeredEntityRelationships.put(clientTemporaryId,
                    new IdentifierObjectPair<>(identifier, entityRelationship));
            // Uses right entity 0 and the left entity. The protobuf indexed getter throws if the
            // relationship has no right entities.
            String entityRelationshipString = BuilderUtil.getStringForEntityRelationship(entityRelationship.getRightEntities(0).getClientTemporaryId(),
                    entityRelationship.getLeftEntity().getClientTemporaryId());
            // Added without an emptiness check, unlike the entity and interaction string maps.
            registeredStringEntityRelationships.put(entityRelationshipString, entityRelationship);
            // Removal is unconditional, matching the rule that relationships are never compared by
            // version.
            unRegisteredEntityRelationships.remove(clientTemporaryId);
        } else {
            if (shouldRegisterEntityRelationship(entityRelationship)) {
                unRegisteredEntityRelationships.put(clientTemporaryId, entityRelationship);
            }
        }
    }

    /**
     * Reads the head, tail and context client temporary ids from the interaction's properties,
     * defaulting each to an empty string. Each id is turned into its registered entity's string,
     * so the result depends on those entities already being registered.
     */
    private String getStringForInteraction(PropertySetProto.PropertySet interactionProperties) {
        String head = getStringForEntity(interactionProperties.getEntriesOrDefault("head", BuilderUtil.getStringValue("")).getStringValue());
        String tail = getStringForEntity(interactionProperties.getEntriesOrDefault("tail", BuilderUtil.getStringValue("")).getStringValue());
        String context = getStringForEntity(interactionProperties.getEntriesOrDefault("context", BuilderUtil.getStringValue("")).getStringValue());
        return BuilderUtil.getStringForInteraction(head, tail, context);
    }

    /**
     * Returns null when the id is empty, the entity is not registered, or its type is not one
     * handled by the overload below.
     */
    private String getStringForEntity(String clientTemporaryId) {
        if (!BuilderUtil.isStringEmpty(clientTemporaryId)) {
            IdentifierObjectPair<Identifier, Entity> entityIdentifierObjectPair = registeredEntities.get(clientTemporaryId);
            if (entityIdentifierObjectPair != null) {
                Entity entity = entityIdentifierObjectPair.getObject();
                return getStringForEntity(entity.getProperties(), entity.getTypeId());
            }
        }
        return null;
    }

    private String getStringForEntity(PropertySetProto.PropertySet entityProperties, String entityTypeId) {
        // Builds a lookup string from the entity type and its properties
        if (DataPipelineEntityTypes.MESSAGE_PROCESSOR_INSTANCE.getTypeId().equals(entityTypeId)) {
            // Every message processor instance gets the same fixed string. They therefore share
            // one key in registeredStringEntities, and the most recently registered one is stored
            // there.
            return BuilderConstants.MESSAGE_PROCESSOR_INSTANCE_STRING;
        } else if (DataPipelineEntityTypes.KAFKA_TOPIC_PARTITION.getTypeId().equals(entityTypeId)) {
            // getEntriesOrThrow throws if the property is missing. An entity of this type without
            // cluster id, topic name or partition id therefore fails here, during
            // updateMetadataRegistry.
            String clusterId = entityProperties.getEntriesOrThrow(BuilderConstants.CLUSTER_ID).getStringValue();
            String topicName = entityProperties.getEntriesOrThrow(BuilderConstants.TOPIC_NAME).getStringValue();
            // The long value is narrowed with an int cast, so values outside the int range wrap.
            // Example: 4294967301 (2^32 + 5) becomes 5.
            Integer partitionId = (int)entityProperties.getEntriesOrThrow(BuilderConstants.PARTITION_ID).getLongValue();
            return KafkaBuilderUtils.getKafkaTopicPartitionString(clusterId, topicName, partitionId);
        } else if (DataPipelineEntityTypes.KAFKA_STREAM_INSTANCE.getTypeId().equals(entityTypeId)) {
            // For stream instances, the stream name alone is the key, so two instances with the
            // same name share one string entry.
            return entityProperties.getEntriesOrThrow(BuilderConstants.STREAM_NAME).getStringValue();
        } else if (DataPipelineEntityTypes.KAFKA_STREAM_PROCESSOR_NODE.getTypeId().equals(entityTypeId)) {
            // The key combines the stream name with the processor node name.
            String streamId = entityProperties.getEntriesOrThrow(BuilderConstants.STREAM_NAME).getStringValue();
            String streamProcessorNodeName = entityProperties.getEntriesOrThrow(BuilderConstants.STREAM_PROCESSOR_NODE_NAME).getStringValue();
            return KafkaBuilderUtils.getKafkaStreamProcessorNodeString(streamId, streamProcessorNodeName);
        }
        return null;
    }

    @VisibleForTesting
    Interaction buildInteraction(Entity source, Entity sink, Entity context, InteractionBuilder interactionBuilder) {
        if (sink == null) {
            logger.debug(DataPipelineAgentLogId.DPA000066.getLogMessage());
            return null;
        }
        if (interactionBuilder == null) {
            logger.debug(DataPipelineAgentLogId.DPA000067.getLogMessage());
            return null;
        }
        if (source != null && BuilderUtil.isStringEmpty(source.getClientTemporaryId())) {
            logger.debug(DataPipelineAgentLogId.DPA000068.getLogMessage());
            return null;
        }
        if (BuilderUtil.isStringEmpty(sink.getClientTemporaryId())) {
            logger.debug(DataPipelineAgentLogId.DPA000069.getLogMessage());
            return null;
        }
        if (context != null) {
            // Each entity is added with its client temporary id and its registered identifier,
            // which is null until that entity's registration has been applied.
            interactionBuilder.addContextEntity(context.getClientTemporaryId(), getExistingEntity(context));
        }
        if (source != null) {
            interactionBuilder.addHeadEntity(source.getClientTemporaryId(), getExistingEntity(source));
        }
        // The sink is always added, last, as the tail, and its result is the built interaction.
        return interactionBuilder.addTailEntity(sink.getClientTemporaryId(), getExistingEntity(sink)).build();
    }

    /**
     * Build entity creation relationship with entity guids
     * @param parentEntity parent entity
     * @param childEntity  child entity
     * @param entityRelationshipBuilder builder to build entity creation relationship
     * @return entity creation relationship
     */
    @VisibleForTesting
    EntityRelationship buildEntityRelationship(Entity parentEntity, Entity childEntity, EntityRelationshipBuilder entityRelationshipBuilder) {
        if (parentEntity == null) {
            logger.debug(DataPipelineAgentLogId.DPA000070.getLogMessage());
            return null;
        }
        if (childEntity == null) {
            logger.debug(DataPipelineAgentLogId.DPA000071.getLogMessage());
            return null;
        }
        if (entityRelationshipBuilder == null) {
            logger.debug(DataPipelineAgentLogId.DPA000072.getLogMessage());
            return null;
        }
        if (BuilderUtil.isStringEmpty(parentEntity.getClientTemporaryId())) {
            logger.debug(DataPipelineAgentLogId.DPA000073.getLogMessage());
            return null;
        }
        if (BuilderUtil.isStringEmpty(childEntity.getClientTemporaryId())) {
            logger.debug(DataPipelineAgentLogId.DPA000074.getLogMessage());
            return null;
        }
        // The parent is added before the child.
        return entityRelationshipBuilder.addParentEntity(parentEntity.getClientTemporaryId(), getExistingEntity(parentEntity))
                .addChildEntity(childEntity.getClientTemporaryId(), getExistingEntity(childEntity))
                .build();
    }

    @VisibleForTesting
    int getUnregisteredEntitiesSize() {
        return unRegisteredEntities.size();
    }

    @VisibleForTesting
    int getUnregisteredInteractionsSize() {
        return unRegisteredInteractions.size();
    }

    @VisibleForTesting
    int getUnregisteredEntityRelationshipsSize() {
        return unRegisteredEntityRelationships.size();
    }

    @VisibleForTesting
    int getRegisteredEntitiesSize() {
        return registeredEntities.size();
    }

    @VisibleForTesting
    int getRegisteredInteractionsSize() {
        return registeredInteractions.size();
    }

    @VisibleForTesting
    int getRegisteredEntityRelationshipsSize() {
        return registeredEntityRelationships.size();
    }

    @VisibleForTesting
    int getRegisteredStringEntitiesSize() {
        return registeredStringEntities.size();
    }

    @VisibleForTesting
    int getRegisteredStringInteractionsSize() {
        return registeredStringInteractions.size();
    }

    @VisibleForTesting
    DataPipelineMetadataRegisterTask getDataPipelineMetadataRegisterTask() {
        return dataPipelineMetadataRegisterTask;
    }

    /**
     * Synchronized, so it cannot interleave with the modify methods, though unlocked lookups may
     * see some maps already cleared. The scheduled job is left running, and afterwards every
     * entity, interaction and relationship counts as new again.
     */
    public synchronized void reset() {
        registeredEntities.clear();
        registeredInteractions.clear();
        registeredEntityRelationships.clear();
        unRegisteredEntities.clear();
        unRegisteredInteractions.clear();
        unRegisteredEntityRelationships.clear();
        registeredStringEntities.clear();
        registeredStringInteractions.clear();
        registeredStringEntityRelationships.clear();
    }
}
