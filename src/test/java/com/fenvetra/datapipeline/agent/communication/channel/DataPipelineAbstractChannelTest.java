/*
 * Drives isConnectionBackOffRequired on a channel built with a maximum error count, a cap on calls
 * between attempts, and a preset error count. It records each answer as T or F, so a whole
 * sequence of calls is checked in one string. The cases cover no excess, excess below the cap,
 * excess above the cap, and errors added by incrementError and then cleared by resetError.
 */
package com.fenvetra.datapipeline.agent.communication.channel;

import com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesConstants;
import com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

class DataPipelineAbstractChannelTest {

    /**
     * The two limits go in through a properties map; the error count is set directly, so no
     * failures need to be simulated.
     */
    private static DataPipelineAbstractChannel channel(int maxErrors, int maxCallsBetweenAttempts, int errors) {
        DataPipelinePropertiesInfo info = new DataPipelinePropertiesInfo(Map.of(
                DataPipelinePropertiesConstants.MAX_ERROR_COUNT, maxErrors,
                DataPipelinePropertiesConstants.MAX_CALLS_BETWEEN_ATTEMPTS, maxCallsBetweenAttempts));
        // The empty anonymous body is the only subclass, so the test exercises just the base class
        // behaviour.
        DataPipelineAbstractChannel channel = new DataPipelineAbstractChannel(info, mock(IADLogger.class)) {
        };
        channel.setErrorCount(errors);
        return channel;
    }

    /**
     * Each call changes the channel's back-off state, so the string shows the sequence, not one
     * answer repeated.
     */
    private static String calls(DataPipelineAbstractChannel channel, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(channel.isConnectionBackOffRequired() ? 'T' : 'F');
        }
        return sb.toString();
    }

    /**
     * Six calls show the two-skip, one-attempt cycle twice.
     */
    @Test
    void skipsOneCallLessThanTheExcessThenAttemptsAndStartsOver() {
        // max 5, 8 errors: calls 1 and 2 back off, call 3 resets and goes through
        assertEquals("TTFTTF", calls(channel(5, 10, 8), 6));
    }

    @Test
    void noBackOffAtTheMaximum() {
        // Only errors above the maximum cause back-off; exactly 5 errors with a maximum of 5 never
        // skip.
        assertEquals("FFFF", calls(channel(5, 10, 5), 4));
    }

    @Test
    void backOffIsCappedByMaxCallsBetweenAttempts() {
        // An excess of 95 would skip many calls, but a cap of 2 allows one skip before each
        // attempt.
        assertEquals("TFTF", calls(channel(5, 2, 100), 4));
    }

    @Test
    void countedErrorsStartBackOffAndResetEndsIt() {
        DataPipelineAbstractChannel channel = channel(5, 10, 0);
        // Seven counted errors against a maximum of 5 give an excess of 2, so one skip and then an
        // attempt.
        for (int i = 0; i < 7; i++) {
            channel.incrementError();
        }
        assertEquals("TF", calls(channel, 2));
        // After the reset the count is zero, so no call backs off.
        channel.resetError();
        assertEquals("FF", calls(channel, 2));
    }
}
