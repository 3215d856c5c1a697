/*
 * Holds the string keys shared by the metadata builders, such as cluster, topic, partition, stream
 * and processor-node names, in one class that cannot be instantiated.
 */
package com.fenvetra.datapipeline.agent.metadata.builder.util;

public class BuilderConstants {
    private BuilderConstants(){}

    public static final String CLUSTER_ID = "clusterId";
    public static final String TOPIC_NAME = "topicName";
    public static final String PARTITION_ID = "partitionId";
    public static final String STREAM_NAME = "streamName";
    public static final String STREAM_PROCESSOR_NODE_NAME = "streamProcessorNodeName";
    public static final String MESSAGE_PROCESSOR_INSTANCE_STRING = "mPI";
}
