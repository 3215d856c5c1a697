package com.fenvetra.datapipeline.agent.common;

/**
 * Enumerates the metrics that are supported.
 */
public enum MetricTarget {

    /**
     * Time it takes a message to be processed
     */
    MESSAGE_PROCESSING_TIME,

    /**
     * Rate of successful and failed messages
     */
    MESSAGE_RATE,

    /**
     * Size of messages
     */
    MESSAGE_SIZE,

    /**
     * Lag of the message consumer
     */
    MESSAGE_CONSUMER_LAG

}
