/*
 * On each run, sends not-yet-registered metadata from the registry through the metadata channel,
 * keeping at most one request in flight. Each run first checks the previous request's callback: if
 * that request is still running the run skips, if it failed the channel counts an error, and if it
 * finished the count is reset. The run then stops if the channel asks for back-off or the registry
 * has nothing pending; otherwise it takes the pending lists, creates a new callback and sends. The
 * callback keys the sent items by temporary id and, on success, hands them with the response to
 * the registry.
 */
package com.fenvetra.datapipeline.agent.metadata.registration;

import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionResponse;
import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.datapipeline.agent.metadata.communication.channel.DataPipelineMetadataChannel;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.concurrent.FutureCallback;

public class DataPipelineMetadataRegisterTask implements IAgentRunnable {

    private final DataPipelineMetadataRegistry dataPipelineMetadataRegistry;
    private DataPipelineMetadataChannel dataPipelineMetadataChannel;
    private final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_ENTITY_REGISTER_TASK
            + this.getClass().getSimpleName());
    /**
     * Callback of the most recent request; it is null until the first send and is kept until the
     * next send replaces it.
     */
    private EntityRegistrationCallback entityRegistrationCallback;

    DataPipelineMetadataRegisterTask(DataPipelineMetadataRegistry dataPipelineMetadataRegistry, DataPipelineMetadataChannel dataPipelineMetadataChannel) {
        this.dataPipelineMetadataRegistry = dataPipelineMetadataRegistry;
        this.dataPipelineMetadataChannel = dataPipelineMetadataChannel;
    }

    @Override
    public void run() {
        logger.debug(DataPipelineAgentLogId.DPA000007.getLogMessage());
        registerMetadata();
    }

    private void registerMetadata() {
        if (entityRegistrationCallback != null && entityRegistrationCallback.isRequestAlreadyRunning()) {
            logger.debug(DataPipelineAgentLogId.DPA000018.getLogMessage());
            return;
        }
        // Because the old callback is kept until a new request is sent, a failed one is counted
        // again on every run that returns early below, for example while back-off is required.
        if (entityRegistrationCallback != null && entityRegistrationCallback.isRequestFailed()) {
            dataPipelineMetadataChannel.incrementError();
        } else if (entityRegistrationCallback != null) {
            dataPipelineMetadataChannel.resetError();
        }

        // The error count is updated before this check, so the back-off decision sees the latest
        // result.
        if (dataPipelineMetadataChannel.isConnectionBackOffRequired()) {
            logger.debug(DataPipelineAgentLogId.DPA000010.getLogMessage());
            return;
        }

        if (!dataPipelineMetadataRegistry.anyMetadataToRegister()) {
            logger.debug(DataPipelineAgentLogId.DPA000011.getLogMessage());
            return;
        }
        List<Entity> unregisteredEntities = dataPipelineMetadataRegistry.getUnregisteredEntities();
        List<Interaction> unregisteredInteractions = dataPipelineMetadataRegistry.getUnregisteredInteractions();
        List<EntityRelationship> unregisteredEntityRelationships = dataPipelineMetadataRegistry.getUnregisteredEntityRelationships();
        // The callback is created before the send and starts in the running state, so a run that
        // begins before the response arrives skips.
        entityRegistrationCallback = new EntityRegistrationCallback(unregisteredEntities, unregisteredInteractions, unregisteredEntityRelationships);
        dataPipelineMetadataChannel.registerMetadata(unregisteredEntities, unregisteredInteractions, unregisteredEntityRelationships, entityRegistrationCallback);
    }

    public DataPipelineMetadataChannel getDataPipelineMetadataChannel() {
        return dataPipelineMetadataChannel;
    }

    class EntityRegistrationCallback implements FutureCallback<EntityIngestionResponse> {

        private Map<String, Interaction> interactionsToRegister;
        private Map<String, Entity> entitiesToRegister = new HashMap<>();
        private Map<String, EntityRelationship> entityRelationshipsToRegister;
        /**
         * The flags are written on the HTTP client's callback thread and read by the task, so they
         * are volatile.
         */
        private volatile boolean isRequestAlreadyRunning;
        private volatile boolean isRequestFailed;

        /**
         * Items are keyed by client temporary id; if two items share an id, only the later one is
         * kept.
         */
        EntityRegistrationCallback(List<Entity> entitiesToRegister, List<Interaction> interactionsToRegister,
                                   List<EntityRelationship> entityRelationshipsToRegister) {
            for (Entity entity : entitiesToRegister) {
                this.entitiesToRegister.put(entity.getClientTemporaryId(), entity);
            }
            this.interactionsToRegister = new HashMap<String, Interaction>();
            for (Interaction interaction : interactionsToRegister) {
                this.interactionsToRegister.put(interaction.getClientTemporaryId(), interaction);
            }
            this.entityRelationshipsToRegister = new HashMap<String, EntityRelationship>();
            for (EntityRelationship entityRelationship : entityRelationshipsToRegister) {
                this.entityRelationshipsToRegister.put(entityRelationship.getClientTemporaryId(), entityRelationship);
            }
            this.isRequestAlreadyRunning = true;
        }

        @Override
        public void completed(EntityIngestionResponse entityIngestionResponse) {
            logger.info(String.format(DataPipelineAgentLogId.DPA000017.getLogMessage(), entityIngestionResponse.getServerResponseId()));
            // The registry is updated before the running flag is cleared, so the next run cannot
            // see the request as finished before its results are recorded.
            dataPipelineMetadataRegistry.updateMetadataRegistry(entityIngestionResponse, entitiesToRegister, interactionsToRegister, entityRelationshipsToRegister);
            isRequestAlreadyRunning = false;
        }

        @Override
        public void failed(final Exception e) {
            logger.error(DataPipelineAgentLogId.DPA000014.getLogMessage(), e);
            isRequestAlreadyRunning = false;
            isRequestFailed = true;
        }

        @Override
        public void cancelled() {
            logger.error(DataPipelineAgentLogId.DPA000015.getLogMessage());
            isRequestAlreadyRunning = false;
            isRequestFailed = true;
        }

        public boolean isRequestAlreadyRunning() {
            return isRequestAlreadyRunning;
        }

        public boolean isRequestFailed() {
            return isRequestFailed;
        }
    }

    @VisibleForTesting
    EntityRegistrationCallback getEntityRegistrationCallback() {
        return entityRegistrationCallback;
    }
}
