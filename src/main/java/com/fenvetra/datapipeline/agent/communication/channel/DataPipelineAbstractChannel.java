/*
 * Decides, for each call to isConnectionBackOffRequired, whether a channel should skip a
 * connection attempt, based on an atomic error count that callers raise, reset or set. The call
 * counter is a plain int changed only by that method, and it restarts from zero whenever an
 * attempt is allowed.
 */
package com.fenvetra.datapipeline.agent.communication.channel;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DataPipelineAbstractChannel {

    /*
     Data Pipeline Agent Logger
     */
    protected final IADLogger logger;

    protected int callsSinceLastAttempt = 0;

    /*
     Error Count
     */
    protected AtomicInteger errorCount;

    private DataPipelinePropertiesInfo dataPipelinePropertiesInfo;

    /*
     Public Constructor
     */
    @VisibleForTesting
    public DataPipelineAbstractChannel(DataPipelinePropertiesInfo dataPipelinePropertiesInfo, IADLogger logger) {
        this.logger = logger;
        this.dataPipelinePropertiesInfo = dataPipelinePropertiesInfo;
        errorCount = new AtomicInteger();
        errorCount.set(0);
    }

    public boolean isConnectionBackOffRequired() {

        callsSinceLastAttempt++;
        // Backs off only while errors exceed the limit by more than the calls made since the last
        // allowed attempt, and only while that count stays under the cap. Example: limit 5, 8
        // errors, cap 10: calls 1 and 2 back off, and call 3 (3 > 3 fails) resets to 0 and allows
        // an attempt.
        if (errorCount.get() > dataPipelinePropertiesInfo.getMaxErrorCount() &&
                (errorCount.get() - dataPipelinePropertiesInfo.getMaxErrorCount()) > callsSinceLastAttempt
                && callsSinceLastAttempt < dataPipelinePropertiesInfo.getMaxCallsBetweenAttempts()) {
            return true;
        } else {
            this.callsSinceLastAttempt = 0;
            return false;
        }
    }

    public void incrementError() {
        errorCount.incrementAndGet();
    }

    public void resetError() {
        errorCount.set(0);
    }

    public void setErrorCount(int value) {
        errorCount.set(value);
    }


}
