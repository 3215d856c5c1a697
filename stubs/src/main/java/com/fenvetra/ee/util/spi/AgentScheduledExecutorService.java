// Stand-in for the host agent's scheduler: jobs run on a java.util.concurrent scheduled executor
// of daemon threads.
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AgentScheduledExecutorService implements IAgentScheduledExecutorService {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "agent-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable task, long initialDelay, long delay, AgentTimeUnit unit) {
        return executor.scheduleWithFixedDelay(task, initialDelay, delay, unit.getTimeUnit())::cancel;
    }

    @Override
    public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return executor.scheduleAtFixedRate(task, initialDelay, period, unit.getTimeUnit())::cancel;
    }
}
