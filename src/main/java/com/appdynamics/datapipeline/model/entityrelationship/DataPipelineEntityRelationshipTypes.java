package com.appdynamics.datapipeline.model.entityrelationship;

/**
 * The relationships the agent registers between entities.
 */
public enum DataPipelineEntityRelationshipTypes {
    /**
     * A topic partition (child) used by a message processor instance (parent).
     */
    MESSAGE_PROCESSOR_INSTANCE_USES_KAFKA_TOPIC_PARTITION("dp:messageProcessorInstanceUsesKafkaTopicPartition");

    /**
     * getTypeId returns this string; the enum holds a single relationship, so each new one needs
     * its own id.
     */
    private final String typeId;

    DataPipelineEntityRelationshipTypes(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeId() {
        return typeId;
    }
}
