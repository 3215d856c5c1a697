/*
 * Runs token refresh tasks at a fixed rate, given in seconds, on one shared background thread, and
 * returns the future so the caller can cancel it.
 */
package com.fenvetra.datapipeline.auth.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AuthTokenScheduler {

    private AuthTokenScheduler() {
        //utility class
    }

    /**
     * One thread for every registry, so refreshes for different accounts run one after another,
     * never in parallel.
     */
    private static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    public static ScheduledFuture<?> schedule(Runnable task, int schedulerInterval)  {
        // Initial delay of zero, so the first run starts right away; if a run throws, the executor
        // stops all later runs of that task.
        return executorService.scheduleAtFixedRate(task, 0, schedulerInterval, TimeUnit.SECONDS);
    }
}
