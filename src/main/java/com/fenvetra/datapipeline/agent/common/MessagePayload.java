/*
 * Counts of errors and messages, plus the sum, max and min of metric values.
 */
package com.fenvetra.datapipeline.agent.common;

public interface MessagePayload {
    long getNumberOfErrors();
    long getNumberOfMessages();
    long getSumOfMetricValues();
    long getMaxOfMetricValues();
    long getMinOfMetricValues();
}
