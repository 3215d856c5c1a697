/*
 * Sends batches of entities, interactions and entity relationships to the entity ingestion service
 * over an asynchronous HTTP client. The constructor hands the service's properties and this
 * class's logger to the inherited channel logic, then builds a CloudEdgeEntityClient through
 * setHttpAsyncClient. registerMetadata packs the three lists into one EntityIngestionRequest and
 * passes it, with the caller's callback, to that client. Between sends, the register task uses the
 * inherited methods to count errors, reset them or back off.
 */
package com.fenvetra.datapipeline.agent.metadata.communication.channel;

import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionResponse;
import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.datapipeline.agent.communication.channel.DataPipelineAbstractChannel;
import com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesInfo;
import com.fenvetra.datapipeline.agent.service.DataPipelineServiceComponent;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.datapipeline.cloud.edge.client.CloudEdgeEntityClient;
import com.fenvetra.datapipeline.cloud.edge.client.CloudEdgeEntityClientImpl;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;

import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

public class DataPipelineMetadataChannel extends DataPipelineAbstractChannel {

    private static final String LOGGER_NAME = DataPipelineAgentLogContext.DATA_PIPELINE_ENTITY_COMMUNICATION_CHANNEL + DataPipelineMetadataChannel.class.getSimpleName();
    private static final IADLogger entityChannelLogger = ADLoggerFactory.getLogger(LOGGER_NAME);

    private final DataPipelineServiceComponent dataPipelineServiceComponent;
    /**
     * Replaced whenever a new HTTP client is set, which is why it is not final.
     */
    private CloudEdgeEntityClient entityEdgeClient;

    public DataPipelineMetadataChannel(DataPipelineServiceComponent dataPipelineServiceComponent,
                                       CloseableHttpAsyncClient client) {
        super(dataPipelineServiceComponent.getDataPipelinePropertiesInfo(), entityChannelLogger);
        this.dataPipelineServiceComponent = dataPipelineServiceComponent;
        // Building the edge client in the constructor means entityEdgeClient is set before
        // registerMetadata can be called.
        setHttpAsyncClient(client);
    }

    /**
     * Sends through the given client from now on, as after the service's init() replaced a closed one.
     */
    public void setHttpAsyncClient(CloseableHttpAsyncClient client) {
        DataPipelinePropertiesInfo dataPipelinePropertiesInfo = dataPipelineServiceComponent.getDataPipelinePropertiesInfo();
        // Host, port and SSL flag are read when a client is set; later property changes do not
        // reach this client.
        entityEdgeClient = new CloudEdgeEntityClientImpl(client, dataPipelineServiceComponent.getRequestContext(),
                dataPipelinePropertiesInfo.getEntityServiceHost(), dataPipelinePropertiesInfo.getEntityServicePort(),
                dataPipelinePropertiesInfo.isSSL());
    }

    public void registerMetadata(List<Entity> entitiesToRegister, List<Interaction> interactionsToRegister,
                                 List<EntityRelationship> entityRelationshipsToRegister, FutureCallback<EntityIngestionResponse> callback) {
        // Any exception from building, logging or sending is logged and swallowed, so the caller
        // returns normally; a null list, for example, throws in the protobuf builder and lands in
        // the catch.
        try {
            EntityIngestionRequest entityIngestionRequest = createEntityIngestionRequest(entitiesToRegister,
                    interactionsToRegister, entityRelationshipsToRegister);

            entityChannelLogger.debugParams(DataPipelineAgentLogId.DPA000016.getLogMessage(), new Object[]{entitiesToRegister.size(),
                    interactionsToRegister.size(), entityRelationshipsToRegister.size()});

            // The send is asynchronous: the result reaches the callback later, not through this
            // method's return.
            entityEdgeClient.registerMetadata(entityIngestionRequest, callback);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * All three lists are added to a single request, so one response covers the whole batch.
     */
    private EntityIngestionRequest createEntityIngestionRequest(List<Entity> entitiesToRegister, List<Interaction> interactionsToRegister,
                                                                List<EntityRelationship> entityRelationshipsToRegister) {
        return EntityIngestionRequest.newBuilder()
                .addAllEntities(entitiesToRegister)
                .addAllInteractions(interactionsToRegister)
                .addAllEntityRelationships(entityRelationshipsToRegister)
                .build();
    }

    /**
     * Lets tests set the inherited call counter directly.
     */
    @VisibleForTesting
    void setCallsSinceLastAttempt(int attempt) {
        this.callsSinceLastAttempt = attempt;
    }

    /**
     * Reads the current value of the inherited error counter.
     */
    public int getErrorCount() {
        return errorCount.get();
    }
}
