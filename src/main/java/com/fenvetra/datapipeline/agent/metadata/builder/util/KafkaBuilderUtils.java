/*
 * Builds Kafka lookup keys by plain concatenation: cluster "c1", topic "t" and partition 3 give
 * "c1t3", and a null partition appends the text "null".
 */
package com.fenvetra.datapipeline.agent.metadata.builder.util;

public class KafkaBuilderUtils {
    private KafkaBuilderUtils() {}

    public static String getKafkaStreamProcessorNodeString(String streamId, String processorNode) {
        return streamId + processorNode;
    }

    public static String getKafkaTopicPartitionString(String clusterId, String topic, Integer partition) {
        return clusterId + topic + partition;
    }
}
