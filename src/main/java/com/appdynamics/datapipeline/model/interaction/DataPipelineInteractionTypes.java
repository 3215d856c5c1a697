/*
 * Describes each interaction type by its type id, the metric object type ids for its head and tail
 * ends, and the measurement ids reported on each end. The measurement ids come from
 * DataPipelineMeasurementTypes.getId, and List.of keeps them unmodifiable. For produce the head
 * and tail lists are the same. For consume the tail list also carries consumer lag.
 */
package com.appdynamics.datapipeline.model.interaction;

import java.util.List;

import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.AVERAGE_MESSAGE_SIZE;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.CONSUMER_LAG;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_ERROR_RATE;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_PROCESSING_TIME;
import static com.appdynamics.datapipeline.model.measurement.DataPipelineMeasurementTypes.MESSAGE_SUCCESS_RATE;

/**
 * The interactions the agent observes. Sends report on the head metric object and receives on the
 * tail one, each type with its own pair of monitored object type ids.
 */
public enum DataPipelineInteractionTypes {
    /**
     * A message processor sending to a topic partition.
     */
    KAFKA_PRODUCE("dp:kafkaProduce", "dp:kafkaProduceHead", "dp:kafkaProduceTail",
            List.of(MESSAGE_SUCCESS_RATE.getId(), MESSAGE_ERROR_RATE.getId(), AVERAGE_MESSAGE_SIZE.getId(),
                    MESSAGE_PROCESSING_TIME.getId()),
            List.of(MESSAGE_SUCCESS_RATE.getId(), MESSAGE_ERROR_RATE.getId(), AVERAGE_MESSAGE_SIZE.getId(),
                    MESSAGE_PROCESSING_TIME.getId())),
    /**
     * A message processor receiving from a topic partition.
     */
    KAFKA_CONSUME("dp:kafkaConsume", "dp:kafkaConsumeHead", "dp:kafkaConsumeTail",
            List.of(MESSAGE_SUCCESS_RATE.getId(), MESSAGE_ERROR_RATE.getId(), AVERAGE_MESSAGE_SIZE.getId(),
                    MESSAGE_PROCESSING_TIME.getId()),
            List.of(MESSAGE_SUCCESS_RATE.getId(), MESSAGE_ERROR_RATE.getId(), AVERAGE_MESSAGE_SIZE.getId(),
                    MESSAGE_PROCESSING_TIME.getId(), CONSUMER_LAG.getId()));

    /**
     * The interaction type id itself, distinct from the per-end metric object type ids below.
     */
    private final String typeId;
    private final String headMetricObjectTypeId;
    /**
     * Each end has its own metric object type id, for example "dp:kafkaConsumeTail" for the
     * receiving end of a consume.
     */
    private final String tailMetricObjectTypeId;
    private final List<String> headMeasurementTypes;
    /**
     * The tail list is the only place a consume's consumer lag appears; the consume head list has
     * four ids against the tail's five.
     */
    private final List<String> tailMeasurementTypes;

    /**
     * The lists are stored as passed, and every constant passes List.of results, so none of them
     * can be modified.
     */
    DataPipelineInteractionTypes(String typeId, String headMetricObjectTypeId, String tailMetricObjectTypeId,
                                 List<String> headMeasurementTypes, List<String> tailMeasurementTypes) {
        this.typeId = typeId;
        this.headMetricObjectTypeId = headMetricObjectTypeId;
        this.tailMetricObjectTypeId = tailMetricObjectTypeId;
        this.headMeasurementTypes = headMeasurementTypes;
        this.tailMeasurementTypes = tailMeasurementTypes;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getHeadMetricObjectTypeId() {
        return headMetricObjectTypeId;
    }

    public String getTailMetricObjectTypeId() {
        return tailMetricObjectTypeId;
    }

    public List<String> getHeadMeasurementTypes() {
        return headMeasurementTypes;
    }

    public List<String> getTailMeasurementTypes() {
        return tailMeasurementTypes;
    }
}
