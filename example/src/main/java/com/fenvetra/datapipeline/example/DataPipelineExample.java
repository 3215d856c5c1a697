/*
 * Reads message-flow events from standard input, keeps each well-formed one, and records the
 * distinct partition and interaction keys those events should produce. It then reports every event
 * through the shared AgentDataProcessor once a second. This stops when the processor returns a
 * registered entity for each partition key and a registered interaction for each interaction key,
 * or when a minute has passed. Each report builds a topic-partition entity and pairs it with the
 * processor's own instance entity, in head and tail order set by the direction. It sends two
 * payloads and a relationship for that pair. After registration it reports once more between two
 * aggregation waits, prints what it found, resets the service and exits.
 */
package com.fenvetra.datapipeline.example;

import com.appdynamics.datapipeline.model.entity.DataPipelineEntityTypes;
import com.appdynamics.datapipeline.model.entityrelationship.DataPipelineEntityRelationshipTypes;
import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.fenvetra.datapipeline.agent.common.BTInfo;
import com.fenvetra.datapipeline.agent.common.DataFlowInfo;
import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.common.MessagePayload;
import com.fenvetra.datapipeline.agent.common.MetricTarget;
import com.fenvetra.datapipeline.agent.metadata.builder.entity.EntityBuilder;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderConstants;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import com.fenvetra.datapipeline.agent.metadata.builder.util.KafkaBuilderUtils;
import com.fenvetra.datapipeline.agent.service.AgentDataProcessor;
import com.fenvetra.datapipeline.agent.service.DataPipelineServiceComponent;
import com.fenvetra.ee.util.spi.AgentScheduledExecutorService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Does the host agent's part: starts the service from a properties file and reports the message
 * flow read from standard input, one event a line:
 * <pre>
 * send CLUSTER TOPIC PARTITION MESSAGES ERRORS TOTAL_BYTES TOTAL_PROCESSING_MILLIS
 * receive CLUSTER TOPIC PARTITION MESSAGES ERRORS TOTAL_BYTES TOTAL_PROCESSING_MILLIS CONSUMER_LAG
 * </pre>
 * It reports the events until their entities and interactions are registered, then once more in a
 * fresh time slice, waits for that slice to be published, prints what the agent knows and stops.
 */
public class DataPipelineExample {

    /**
     * Every report and every registration lookup goes through this processor.
     */
    private final AgentDataProcessor processor;
    /**
     * Accepted lines, split into fields, in input order; each reportAll replays all of them, so
     * repeated lines are reported once per copy.
     */
    private final List<String[]> events = new ArrayList<>();
    /**
     * Distinct partition keys in first-seen order; isRegistered and printRegistered look each one
     * up.
     */
    private final List<String> partitionKeys = new ArrayList<>();
    /**
     * Distinct interaction keys; direction is encoded by which side of the partition key the
     * processor-instance constant sits on.
     */
    private final List<String> interactionKeys = new ArrayList<>();

    private DataPipelineExample(AgentDataProcessor processor) {
        this.processor = processor;
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // The first argument is the properties path; without one a relative path is used, so the
        // run depends on the working directory, and a missing file ends main with the FileReader
        // exception.
        try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "example/datapipeline.properties")) {
            properties.load(reader);
        }
        Map<String, Object> propertiesMap = new HashMap<>();
        // Only string-valued properties are copied, into the Map<String, Object> form the service
        // constructor takes.
        properties.stringPropertyNames().forEach(name -> propertiesMap.put(name, properties.getProperty(name)));
        DataPipelineServiceComponent service = new DataPipelineServiceComponent(propertiesMap,
                new AgentScheduledExecutorService());
        DataPipelineExample example = new DataPipelineExample(new AgentDataProcessor(service));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Nothing is reported until standard input reaches end of stream, so interactive input
        // must be closed first.
        while ((line = input.readLine()) != null) {
            example.read(line.trim());
        }

        long deadline = System.currentTimeMillis() + 60_000;
        // The do-while reports at least once; registration and the deadline are checked only after
        // the one-second sleep, so the last round can start just before the minute ends.
        do {
            example.reportAll();
            Thread.sleep(1000);
        } while (!example.isRegistered() && System.currentTimeMillis() < deadline);
        // With no accepted events both key lists are empty, allMatch returns true for them, and
        // this branch still waits for two aggregations.
        if (example.isRegistered()) {
            // The first wait puts the next report in a slice that starts after registration; the
            // second wait lets that slice be aggregated.
            example.awaitNextAggregation();
            example.reportAll();
            example.awaitNextAggregation();
            // The slice is sent as soon as it is aggregated; give the answer a moment to come back.
            Thread.sleep(2000);
        } else {
            System.out.println("registration did not come back within a minute");
        }
        // Runs in both branches; keys with nothing registered print "not registered".
        example.printRegistered();
        service.reset();
        // System.exit ends the JVM whatever threads are still running.
        System.exit(0);
    }

    /**
     * Accepts a trimmed line only if it starts with send or receive, has 8 or 9 fields to match,
     * and has numeric fields from index 3 on; blank lines are ignored silently.
     */
    private void read(String line) {
        if (line.isEmpty()) {
            return;
        }
        // The line arrives trimmed, so splitting on whitespace runs never yields a leading empty
        // field.
        String[] fields = line.split("\\s+");
        boolean receive = fields[0].equals("receive");
        try {
            // For example "send c1 orders 0 10 1 5000 200" has 8 fields; a receive line adds
            // consumer lag as a ninth, and any other first word fails here whatever its length.
            if ((!receive && !fields[0].equals("send")) || fields.length != (receive ? 9 : 8)) {
                throw new IllegalArgumentException("expected send or receive and " + (receive ? 8 : 7) + " values");
            }
            for (int i = 3; i < fields.length; i++) {
                // NumberFormatException is a subclass of IllegalArgumentException, so a
                // non-numeric value is caught by the same handler as a wrong shape.
                Long.parseLong(fields[i]);
            }
        } catch (IllegalArgumentException e) {
            System.out.println("skipping malformed line [" + line + "]: " + e.getMessage());
            return;
        }
        // Only lines that passed every check reach this point.
        events.add(fields);
        String partitionKey = KafkaBuilderUtils.getKafkaTopicPartitionString(fields[1], fields[2], Integer.parseInt(fields[3]));
        if (!partitionKeys.contains(partitionKey)) {
            partitionKeys.add(partitionKey);
        }
        // A receive on a partition gives partitionKey + constant and a send gives constant +
        // partitionKey, so send and receive on one partition give two interaction keys.
        String interactionKey = receive ? partitionKey + BuilderConstants.MESSAGE_PROCESSOR_INSTANCE_STRING
                : BuilderConstants.MESSAGE_PROCESSOR_INSTANCE_STRING + partitionKey;
        if (!interactionKeys.contains(interactionKey)) {
            interactionKeys.add(interactionKey);
        }
    }

    private void reportAll() {
        for (String[] event : events) {
            report(event);
        }
    }

    /**
     * One payload carries the sizes, one the processing times, as each handler reads the
     * payload's sum of metric values.
     */
    private void report(String[] event) {
        // Builds the flow for one event, then sends a size payload and a time payload and relates
        // the partition to the processor instance.
        boolean receive = event[0].equals("receive");
        Entity processorInstance = processor.getMessageProcessorInstanceEntity();
        // The partition entity is identified by cluster, topic and partition id, and is shown as
        // topic-partition, for example "orders-0". Because the display name does not enter the
        // temporary id, every replay of the event yields the same id.
        Entity partition = new EntityBuilder(PropertySetProto.PropertySet.newBuilder()
                .putEntries(BuilderConstants.CLUSTER_ID, BuilderUtil.getStringValue(event[1]))
                .putEntries(BuilderConstants.TOPIC_NAME, BuilderUtil.getStringValue(event[2]))
                .putEntries(BuilderConstants.PARTITION_ID, BuilderUtil.getLongValue(Long.parseLong(event[3])))
                .build(), DataPipelineEntityTypes.KAFKA_TOPIC_PARTITION.getTypeId())
                .addDisplayName(event[2] + "-" + event[3])
                .build();
        // Receive flows run from partition to processor instance; send flows run the other way.
        Entity source = receive ? partition : processorInstance;
        Entity sink = receive ? processorInstance : partition;
        Map<String, PropertySetProto.Value> flowProperties = new HashMap<>();
        // The head and tail properties carry the temporary ids of the flow's source and sink.
        flowProperties.put("head", BuilderUtil.getStringValue(source.getClientTemporaryId()));
        flowProperties.put("tail", BuilderUtil.getStringValue(sink.getClientTemporaryId()));
        DataFlowInfo dataFlowInfo = new DataFlowInfo(source, sink, receive ? DataPipelineInteractionTypes.KAFKA_CONSUME
                : DataPipelineInteractionTypes.KAFKA_PRODUCE, flowProperties);
        long messages = Long.parseLong(event[4]);
        long errors = Long.parseLong(event[5]);

        // The sum is the batch's total bytes, so 10 messages with 6000 bytes give a per-message
        // value of 600.
        DataPipelineAgentPayload sizePayload = payload(dataFlowInfo, partition,
                new BatchPayload(messages, errors, Long.parseLong(event[6])));
        sizePayload.addMetricTarget(MetricTarget.MESSAGE_RATE);
        sizePayload.addMetricTarget(MetricTarget.MESSAGE_SIZE);
        DataPipelineAgentPayload timePayload = payload(dataFlowInfo, partition,
                new BatchPayload(messages, errors, Long.parseLong(event[7])));
        timePayload.addMetricTarget(MetricTarget.MESSAGE_PROCESSING_TIME);
        if (receive) {
            // Lag is read from the ninth field and attached only to the size payload, so it is
            // reported once per receive event.
            sizePayload.setLagAmount(Long.parseLong(event[8]));
            sizePayload.addMetricTarget(MetricTarget.MESSAGE_CONSUMER_LAG);
            processor.onDataReceive(sizePayload);
            processor.onDataReceive(timePayload);
        } else {
            processor.onDataSend(sizePayload);
            processor.onDataSend(timePayload);
        }
        // Called for every event in every round, with the partition first and the processor
        // instance second in both directions.
        processor.relateEntities(partition, processorInstance,
                DataPipelineEntityRelationshipTypes.MESSAGE_PROCESSOR_INSTANCE_USES_KAFKA_TOPIC_PARTITION);
    }

    /**
     * Every payload gets the fixed BT name and type, and the partition as its target entity.
     */
    private static DataPipelineAgentPayload payload(DataFlowInfo dataFlowInfo, Entity target, MessagePayload messagePayload) {
        DataPipelineAgentPayload payload = new DataPipelineAgentPayload();
        payload.setDataFlowInfo(dataFlowInfo);
        payload.setBtInfo(new BTInfo("example-bt", "KAFKA"));
        payload.setTargetEntity(target);
        payload.setMessagePayload(messagePayload);
        return payload;
    }

    private boolean isRegistered() {
        // True only when every recorded key resolves; an empty key list counts as resolved.
        return partitionKeys.stream().allMatch(key -> processor.getRegisteredEntity(key) != null)
                && interactionKeys.stream().allMatch(key -> processor.getRegisteredInteraction(key) != null);
    }

    /**
     * Polls every 200 ms until the last aggregate time differs from its value on entry; there is
     * no timeout, so it blocks for as long as no aggregation happens.
     */
    private void awaitNextAggregation() throws InterruptedException {
        long lastAggregateTime = processor.getLastAggregateTime();
        while (processor.getLastAggregateTime() == lastAggregateTime) {
            Thread.sleep(200);
        }
    }

    /**
     * Prints each key's registered client temporary id in first-seen order, then the last
     * aggregate time.
     */
    private void printRegistered() {
        for (String key : partitionKeys) {
            Entity entity = processor.getRegisteredEntity(key);
            System.out.println("entity " + key + ": " + (entity == null ? "not registered" : entity.getClientTemporaryId()));
        }
        for (String key : interactionKeys) {
            Interaction interaction = processor.getRegisteredInteraction(key);
            System.out.println("interaction " + key + ": "
                    + (interaction == null ? "not registered" : interaction.getClientTemporaryId()));
        }
        System.out.println("last aggregate time: " + processor.getLastAggregateTime());
    }

    /**
     * A batch of messages; with only the total known, its smallest and largest value are taken as
     * the mean.
     */
    private static final class BatchPayload implements MessagePayload {
        private final long messages;
        private final long errors;
        private final long sum;

        BatchPayload(long messages, long errors, long sum) {
            this.messages = messages;
            this.errors = errors;
            this.sum = sum;
        }

        @Override
        public long getNumberOfErrors() {
            return errors;
        }

        @Override
        public long getNumberOfMessages() {
            return messages;
        }

        @Override
        public long getSumOfMetricValues() {
            return sum;
        }

        @Override
        public long getMaxOfMetricValues() {
            // Integer division truncates: a sum of 1000 over 3 messages gives 333, and zero
            // messages give 0 instead of dividing by zero.
            return messages == 0 ? 0 : sum / messages;
        }

        @Override
        public long getMinOfMetricValues() {
            // The minimum is the same mean as the maximum, so each batch reports a single-value
            // range.
            return getMaxOfMetricValues();
        }
    }
}
