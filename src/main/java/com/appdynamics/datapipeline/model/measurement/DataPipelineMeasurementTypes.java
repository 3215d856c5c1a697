/*
 * Lists each measurement the agent reports with its id, its aggregation category and its value
 * shape. Entity and interaction types refer to these only through the id strings.
 */
package com.appdynamics.datapipeline.model.measurement;

/**
 * The measurements the agent reports, each with the category and content type that choose its
 * aggregator.
 */
public enum DataPipelineMeasurementTypes {
    /**
     * Consumer lag is a gauge holding a single long.
     */
    CONSUMER_LAG("dp:consumerLag", MeasurementCategory.GAUGE, MeasurementContentType.NUMBER_LONG),
    /**
     * Processing time and average message size are meters over a distribution of longs.
     */
    MESSAGE_PROCESSING_TIME("dp:messageProcessingTime", MeasurementCategory.METER, MeasurementContentType.DISTRIBUTION_LONG),
    /**
     * Both rates hold a single long per slice.
     */
    MESSAGE_SUCCESS_RATE("dp:messageSuccessRate", MeasurementCategory.RATE, MeasurementContentType.NUMBER_LONG),
    MESSAGE_ERROR_RATE("dp:messageErrorRate", MeasurementCategory.RATE, MeasurementContentType.NUMBER_LONG),
    AVERAGE_MESSAGE_SIZE("dp:averageMessageSize", MeasurementCategory.METER, MeasurementContentType.DISTRIBUTION_LONG);

    private final String id;
    private final MeasurementCategory category;
    private final MeasurementContentType contentType;

    DataPipelineMeasurementTypes(String id, MeasurementCategory category, MeasurementContentType contentType) {
        this.id = id;
        this.category = category;
        this.contentType = contentType;
    }

    public String getId() {
        return id;
    }

    public MeasurementCategory getCategory() {
        return category;
    }

    public MeasurementContentType getContentType() {
        return contentType;
    }
}
