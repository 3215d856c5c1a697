package com.fenvetra.datapipeline.agent.metadata.registration;

import com.appdynamics.datapipeline.model.entity.DataPipelineEntityTypes;
import com.appdynamics.datapipeline.model.entityrelationship.DataPipelineEntityRelationshipTypes;
import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.edge.platform.proto.v1.Distribution;
import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.appdynamics.edge.platform.proto.v1.MeasurementValue;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.fenvetra.agent.metricgeneration.MetricGenerationService;
import com.fenvetra.agent.metricgeneration.MetricIdentifier;
import com.fenvetra.datapipeline.agent.common.DataFlowInfo;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.common.MessagePayload;
import com.fenvetra.datapipeline.agent.common.MetricTarget;
import com.fenvetra.datapipeline.agent.metadata.builder.entity.EntityBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderConstants;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import com.fenvetra.datapipeline.agent.metric.MetricAggregatorFactory;
import com.fenvetra.datapipeline.agent.metric.handler.MessagePayloads.Batch;
import com.fenvetra.datapipeline.agent.service.AgentDataProcessor;
import com.fenvetra.datapipeline.agent.service.DataPipelineServiceComponent;
import com.fenvetra.edge.standin.EdgeStandInServer;
import com.fenvetra.ee.util.spi.AgentScheduledExecutorService;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.AVERAGE_MESSAGE_SIZE;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.CONSUMER_LAG;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_PROCESSING_TIME;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_SUCCESS_RATE;
import static com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesConstants.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The service driven as a host drives it, against a stand-in server: registration after 1 s, 1 s
 * slices. In the registry's package to see what is left to send.
 */
class AgentDataProcessorTest {

    /**
     * Relationship type used when linking the partition to the instance in the relationship test.
     */
    private static final DataPipelineEntityRelationshipTypes USES =
            DataPipelineEntityRelationshipTypes.MESSAGE_PROCESSOR_INSTANCE_USES_KAFKA_TOPIC_PARTITION;

    /**
     * Partition 0 of topic "orders" on "cluster-1"; most tests use it as the flow target and as
     * the monitored object for metrics.
     */
    private final Entity partition = partition(0);
    private EdgeStandInServer server;
    private DataPipelineServiceComponent service;
    private AgentDataProcessor processor;
    private DataPipelineMetadataRegistry registry;
    /**
     * The processor's own message processor instance entity: head of produce flows and tail of
     * consume flows.
     */
    private Entity instance;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server take a free port, read back on the next line; its log output is
        // discarded.
        server = new EdgeStandInServer(0, new PrintStream(OutputStream.nullOutputStream()));
        String port = String.valueOf(server.getPort());
        String[] properties = {ACCOUNT_ID, "1", MACHINE_ID, "machine-1", ACCOUNT_KEY, "test-account-key",
                ACCOUNT_NAME, "test", ACCESS_KEY, "test-access-key", APPLICATION_ID, "1",
                APPLICATION_NAME, "orders", TIER_NAME, "orders-service", NODE_NAME, "node-1", NODE_ID, "1",
                CONTROLLER_HOST, "localhost", CONTROLLER_PORT, port, CONTROLLER_IS_SSL, "false",
                ENTITY_EDGE_SERVICE_HOST, "localhost", ENTITY_EDGE_SERVICE_PORT, port,
                METRIC_EDGE_SERVICE_HOST, "localhost", METRIC_EDGE_SERVICE_PORT, port,
                MAX_ERROR_COUNT, "5", MAX_CALLS_BETWEEN_ATTEMPTS, "10", CONNECTION_REQUEST_TIMEOUT, "5000",
                CONNECTION_TIMEOUT, "5000", CONNECTIONS_FOR_HOST, "10", MAX_CONNECTIONS, "20"};
        Map<String, Object> map = new HashMap<>();
        // Steps by two, with properties[i] as the key and properties[i + 1] as its value, so the
        // array must have even length.
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        // Set before the service is constructed so that metric generation runs 1-second slices;
        // stop clears it so the setting does not leak past this test.
        System.setProperty("metricgeneration.timeslice.seconds", "1");
        service = new DataPipelineServiceComponent(map, new AgentScheduledExecutorService(), null, 1);
        processor = new AgentDataProcessor(service);
        registry = service.getDataPipelineMetadataRegistry();
        // Taken from the processor itself so its temporary id matches the one the processor
        // registers.
        instance = processor.getMessageProcessorInstanceEntity();
    }

    @AfterEach
    void stop() {
        // try/finally so the server is stopped and the property cleared even when reset throws.
        try {
            if (service != null) {
                service.reset();
            }
        } finally {
            server.stop();
            System.clearProperty("metricgeneration.timeslice.seconds");
        }
    }

    @Test
    void registersAndPublishesAgainAfterResetAndInit() throws Exception {
        // One full cycle on partition 0; after reset and init a second cycle on partition 1 must
        // also register and publish.
        registerAndPublish(partition);

        service.reset();
        service.init();

        registerAndPublish(partition(1));
    }

    /**
     * Sends a payload with no batch first so the target gets registered, then sends metrics and
     * waits for a published slice matched by the target's server identifier.
     */
    private void registerAndPublish(Entity target) throws InterruptedException {
        send(target, null);
        Identifier identifier = awaitRegistered(target);
        send(target, new Batch(2, 0, 200, 100, 100), MetricTarget.MESSAGE_RATE);
        await("a slice for " + target.getDisplayName(),
                () -> published(identifier, MESSAGE_SUCCESS_RATE.getId()).isPresent());
    }

    @Test
    void registersWhatADataFlowNames() throws Exception {
        // Instance as head, partition as tail and target, KAFKA_PRODUCE, no batch and no metric
        // targets.
        DataPipelineAgentPayload payload = payload(instance, partition, DataPipelineInteractionTypes.KAFKA_PRODUCE,
                partition, null);
        // Extra flow attribute that must come through in the interaction's attributes in the
        // upsert.
        payload.getDataFlowInfo().addAttribute("clientId", BuilderUtil.getStringValue("producer-1"));
        processor.onDataSend(payload);
        // Registration runs in the background, so poll until the server has recorded an upsert.
        await("an upsert", () -> !server.getUpserts().isEmpty());
        EntityIngestionRequest upsert = server.getUpserts().get(0);
        // Compared as sets of temporary ids: exactly these two entities, in any order.
        assertEquals(Set.of(instance.getClientTemporaryId(), partition.getClientTemporaryId()),
                upsert.getEntitiesList().stream().map(Entity::getClientTemporaryId).collect(Collectors.toSet()));
        assertEquals(1, upsert.getInteractionsCount());
        Interaction interaction = upsert.getInteractions(0);
        assertEquals(DataPipelineInteractionTypes.KAFKA_PRODUCE.getTypeId(), interaction.getTypeId());
        assertEquals(instance.getClientTemporaryId(), interaction.getHeadEntity().getClientTemporaryId());
        assertEquals(partition.getClientTemporaryId(), interaction.getTailEntity().getClientTemporaryId());
        assertEquals("producer-1", interaction.getAttributes().getEntriesOrThrow("clientId").getStringValue());

        // The interaction's identifier exists only once the server's response has been applied, so
        // poll until the lookup stops returning null.
        await("the interaction's identifier",
                () -> registry.getOrCreateInteraction(instance, partition, null, interaction) != null);
        assertEquals(DataPipelineInteractionTypes.KAFKA_PRODUCE.getTypeId(),
                registry.getOrCreateInteraction(instance, partition, null, interaction).getTypeId());
        assertEquals(partition.getTypeId(), registry.getOrCreateEntity(partition).getTypeId());
        assertNotNull(registry.getOrCreateEntity(instance));
    }

    @Test
    void registersRelationshipOnceAndReusesIt() throws Exception {
        // Called as (partition, instance); the asserts below expect the partition as the left
        // entity and the instance as the first right entity.
        processor.relateEntities(partition, instance, USES);
        // The registry keys the relationship by the instance's temporary id followed directly by
        // the partition's, with no separator.
        String key = instance.getClientTemporaryId() + partition.getClientTemporaryId();
        await("the relationship registered", () -> registry.getRegisteredStringEntityRelationship(key) != null);
        EntityRelationship sent = server.getUpserts().get(0).getEntityRelationships(0);
        assertEquals(USES.getTypeId(), sent.getTypeId());
        assertEquals(instance.getClientTemporaryId(), sent.getRightEntities(0).getClientTemporaryId());
        assertEquals(partition.getClientTemporaryId(), sent.getLeftEntity().getClientTemporaryId());

        // A second call for the same pair must leave nothing pending, so the registered
        // relationship is reused rather than queued again.
        processor.relateEntities(partition, instance, USES);
        assertEquals(0, registry.getUnregisteredEntityRelationshipsSize());
        assertFalse(registry.anyMetadataToRegister());
    }

    @Test
    void reportsEachMetricTargetIntoItsAggregator() throws Exception {
        // Consume payload with no batch, used only to get the partition registered.
        receive(null, 0);
        Identifier identifier = awaitRegistered(partition);
        MetricGenerationService<?, ?> generation = service.getMetricGenerationService();
        // Aggregated here rather than at the end of the slice.
        generation.cancelScheduledJobs();

        // One batch reports three targets with lag 12: the rate sums to 3 messages, the average
        // size is 300 / 3 = 100, and the lag gauge reads 12.
        receive(new Batch(3, 0, 300, 50, 150), 12, MetricTarget.MESSAGE_RATE, MetricTarget.MESSAGE_SIZE,
                MetricTarget.MESSAGE_CONSUMER_LAG);
        // Processing time comes from its own receive: 60 / 3 = 20.
        receive(new Batch(3, 0, 60, 10, 30), 0, MetricTarget.MESSAGE_PROCESSING_TIME);
        // The cast to the concrete factory gives access to aggregateAll, which reads every
        // aggregator at once.
        Map<MetricIdentifier, MeasurementValue> aggregated =
                ((MetricAggregatorFactory) generation.getMetricAggregatorFactory()).aggregateAll();

        // Keeps only metrics for the partition's identifier and keys them by measurement type id;
        // toMap throws on a duplicate type id, which would also fail the test.
        Map<String, MeasurementValue> values = aggregated.entrySet().stream()
                .filter(entry -> entry.getKey().getMonitoredObjectIdentifier().equals(identifier))
                .collect(Collectors.toMap(entry -> entry.getKey().getMeasurementTypeId(), Map.Entry::getValue));
        // Four values, one per metric target reported; the assert message lists the type ids
        // found.
        assertEquals(4, values.size(), values.keySet().toString());
        assertEquals(3, values.get(MESSAGE_SUCCESS_RATE.getId()).getLongValue());
        assertEquals(100, values.get(AVERAGE_MESSAGE_SIZE.getId()).getDistribution().getLongValues().getCurrent());
        assertEquals(20, values.get(MESSAGE_PROCESSING_TIME.getId()).getDistribution().getLongValues().getCurrent());
        assertEquals(12, values.get(CONSUMER_LAG.getId()).getLongValue());
    }

    @Test
    void publishesSliceValuesToMetricService() throws Exception {
        send(partition, null);
        Identifier identifier = awaitRegistered(partition);
        // The rate and size targets share one batch of 3 messages totalling 300.
        send(partition, new Batch(3, 0, 300, 50, 150), MetricTarget.MESSAGE_RATE, MetricTarget.MESSAGE_SIZE);

        // Publishing happens when a slice ends, so poll until some recorded publish carries each
        // of the two measurements for the partition.
        await("the rate and average size published", () -> published(identifier, MESSAGE_SUCCESS_RATE.getId())
                .isPresent() && published(identifier, AVERAGE_MESSAGE_SIZE.getId()).isPresent());
        assertEquals(3, published(identifier, MESSAGE_SUCCESS_RATE.getId()).get().getLongValue());
        Distribution size = published(identifier, AVERAGE_MESSAGE_SIZE.getId()).get().getDistribution();
        // Count 3 and sum 300 come straight from the batch, and current is their mean, 300 / 3 =
        // 100.
        assertEquals(3, size.getCount());
        assertEquals(300, size.getLongValues().getSum());
        assertEquals(100, size.getLongValues().getCurrent());
    }

    @Test
    void looksUpRegisteredMetadataByKey() throws Exception {
        // One produce and one consume between the same two entities give an interaction in each
        // direction.
        send(partition, null);
        receive(null, 0);
        // Interaction keys are the head's temporary id followed by the tail's: "mPI" then
        // "cluster-1orders0" is the produce flow, and the reverse is the consume flow.
        await("both interactions registered", () -> processor.getRegisteredInteraction("mPIcluster-1orders0")
                != null && processor.getRegisteredInteraction("cluster-1orders0mPI") != null);

        // The partition's temporary id is "cluster-1orders0", which is the cluster, topic and
        // partition id run together.
        assertEquals(partition.getClientTemporaryId(),
                processor.getRegisteredEntity("cluster-1orders0").getClientTemporaryId());
        assertEquals(instance.getClientTemporaryId(), processor.getRegisteredEntity("mPI").getClientTemporaryId());
        assertEquals(DataPipelineInteractionTypes.KAFKA_PRODUCE.getTypeId(),
                processor.getRegisteredInteraction("mPIcluster-1orders0").getTypeId());
        assertEquals(DataPipelineInteractionTypes.KAFKA_CONSUME.getTypeId(),
                processor.getRegisteredInteraction("cluster-1orders0mPI").getTypeId());
    }

    /**
     * KAFKA_TOPIC_PARTITION entity for cluster "cluster-1", topic "orders" and the given partition
     * id; the display name "orders-<id>" labels the wait messages.
     */
    private static Entity partition(int partitionId) {
        return new EntityBuilder(PropertySetProto.PropertySet.newBuilder()
                .putEntries(BuilderConstants.CLUSTER_ID, BuilderUtil.getStringValue("cluster-1"))
                .putEntries(BuilderConstants.TOPIC_NAME, BuilderUtil.getStringValue("orders"))
                .putEntries(BuilderConstants.PARTITION_ID, BuilderUtil.getLongValue(partitionId))
                .build(), DataPipelineEntityTypes.KAFKA_TOPIC_PARTITION.getTypeId())
                .addDisplayName("orders-" + partitionId)
                .build();
    }

    /**
     * Produce flow from the instance to the target, which is also the payload's target entity.
     */
    private void send(Entity target, MessagePayload batch, MetricTarget... targets) {
        processor.onDataSend(payload(instance, target, DataPipelineInteractionTypes.KAFKA_PRODUCE, target, batch,
                targets));
    }

    /**
     * Consume flow, always from the shared partition to the instance, with the given lag set on
     * the payload.
     */
    private void receive(MessagePayload batch, long lag, MetricTarget... targets) {
        DataPipelineAgentPayload payload = payload(partition, instance, DataPipelineInteractionTypes.KAFKA_CONSUME,
                partition, batch, targets);
        payload.setLagAmount(lag);
        processor.onDataReceive(payload);
    }

    /**
     * The flow properties "head" and "tail" carry the two entities' temporary ids.
     */
    private static DataPipelineAgentPayload payload(Entity head, Entity tail, DataPipelineInteractionTypes type,
                                                    Entity target, MessagePayload batch, MetricTarget... targets) {
        Map<String, PropertySetProto.Value> flowProperties = new HashMap<>();
        flowProperties.put("head", BuilderUtil.getStringValue(head.getClientTemporaryId()));
        flowProperties.put("tail", BuilderUtil.getStringValue(tail.getClientTemporaryId()));
        DataPipelineAgentPayload payload = new DataPipelineAgentPayload();
        payload.setDataFlowInfo(new DataFlowInfo(head, tail, type, flowProperties));
        payload.setTargetEntity(target);
        payload.setMessagePayload(batch);
        // An empty varargs adds no metric targets.
        for (MetricTarget metricTarget : targets) {
            payload.addMetricTarget(metricTarget);
        }
        return payload;
    }

    /**
     * Polls until the registry returns a server identifier for the entity, then looks it up once
     * more to return it.
     */
    private Identifier awaitRegistered(Entity entity) throws InterruptedException {
        await(entity.getDisplayName() + " registered", () -> registry.getOrCreateEntity(entity) != null);
        return registry.getOrCreateEntity(entity);
    }

    /**
     * Searches every publish recorded so far, across all packets, for the first packet about this
     * object that has the measurement type, and returns that packet's first value; the result is
     * empty until one arrives.
     */
    private Optional<MeasurementValue> published(Identifier monitoredObject, String measurementTypeId) {
        return server.getPublishes().stream().flatMap(request -> request.getMeasurementPacketsList().stream())
                .filter(packet -> packet.getMonitoredObjectId().equals(monitoredObject))
                .filter(packet -> packet.containsMeasurementByMeasurementType(measurementTypeId))
                .map(packet -> packet.getMeasurementByMeasurementTypeOrThrow(measurementTypeId).getMeasurementValues(0))
                .findFirst();
    }

    /**
     * Checks the condition before sleeping, so a condition that already holds returns at once;
     * otherwise polls every 50 ms for up to 20 s, and fail throws to end the test on timeout.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
