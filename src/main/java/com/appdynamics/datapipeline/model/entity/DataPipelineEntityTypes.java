/*
 * Maps each entity type id the agent registers to the ids of the measurement types an entity of
 * that kind carries. The ids come from DataPipelineMeasurementTypes through getId when the enum
 * class initializes, so the lists follow any change to those ids. List.of makes each list
 * immutable.
 */
package com.appdynamics.datapipeline.model.entity;

import java.util.List;

import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.AVERAGE_MESSAGE_SIZE;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.CONSUMER_LAG;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_ERROR_RATE;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_PROCESSING_TIME;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_SUCCESS_RATE;

/**
 * The entity types the agent registers, each with the ids of the measurements an entity of that
 * type carries.
 */
public enum DataPipelineEntityTypes {
    /**
     * A processor instance carries success rate, error rate, average size and processing time, but
     * not consumer lag.
     */
    MESSAGE_PROCESSOR_INSTANCE("dp:messageProcessorInstance", List.of(MESSAGE_SUCCESS_RATE.getId(),
            MESSAGE_ERROR_RATE.getId(), AVERAGE_MESSAGE_SIZE.getId(), MESSAGE_PROCESSING_TIME.getId())),
    /**
     * The topic partition is the only type here that also carries consumer lag.
     */
    KAFKA_TOPIC_PARTITION("dp:kafkaTopicPartition", List.of(MESSAGE_SUCCESS_RATE.getId(), MESSAGE_ERROR_RATE.getId(),
            AVERAGE_MESSAGE_SIZE.getId(), MESSAGE_PROCESSING_TIME.getId(), CONSUMER_LAG.getId())),
    /**
     * Both stream types leave out average message size.
     */
    KAFKA_STREAM_INSTANCE("dp:kafkaStreamInstance", List.of(MESSAGE_SUCCESS_RATE.getId(),
            MESSAGE_ERROR_RATE.getId(), MESSAGE_PROCESSING_TIME.getId())),
    KAFKA_STREAM_PROCESSOR_NODE("dp:kafkaStreamProcessorNode", List.of(MESSAGE_SUCCESS_RATE.getId(),
            MESSAGE_ERROR_RATE.getId(), MESSAGE_PROCESSING_TIME.getId()));

    private final String typeId;
    /**
     * Holds the unmodifiable List.of value from the constant, so callers of the getter cannot
     * change it.
     */
    private final List<String> dataPipelineMeasurementTypes;

    DataPipelineEntityTypes(String typeId, List<String> dataPipelineMeasurementTypes) {
        this.typeId = typeId;
        this.dataPipelineMeasurementTypes = dataPipelineMeasurementTypes;
    }

    public String getTypeId() {
        return typeId;
    }

    public List<String> getDataPipelineMeasurementTypes() {
        return dataPipelineMeasurementTypes;
    }
}
