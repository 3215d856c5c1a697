/*
 * Shared by the handler tests in this package through the package-private batch method. batch
 * wraps a Batch record in a new DataPipelineAgentPayload. The record's components back the
 * MessagePayload getters directly, so a test can set any totals it wants.
 */
package com.fenvetra.datapipeline.agent.metric.handler;

import com.fenvetra.datapipeline.agent.common.DataPipelineAgentPayload;
import com.fenvetra.datapipeline.agent.common.MessagePayload;

/**
 * Builds payloads carrying the totals of one batch of messages.
 */
public final class MessagePayloads {

    private MessagePayloads() {
    }

    /**
     * Arguments come in the order messages, errors, sum, min, max, the same order as the record
     * components.
     */
    static DataPipelineAgentPayload batch(long messages, long errors, long sum, long min, long max) {
        DataPipelineAgentPayload payload = new DataPipelineAgentPayload();
        payload.setMessagePayload(new Batch(messages, errors, sum, min, max));
        return payload;
    }

    /**
     * The getters only return fields and check nothing. Tests can therefore build inconsistent
     * batches, such as zero messages with a non-zero sum.
     */
    public record Batch(long messages, long errors, long sum, long min, long max) implements MessagePayload {
        public long getNumberOfErrors() {
            return errors;
        }

        public long getNumberOfMessages() {
            return messages;
        }

        public long getSumOfMetricValues() {
            return sum;
        }

        public long getMaxOfMetricValues() {
            return max;
        }

        public long getMinOfMetricValues() {
            return min;
        }
    }
}
