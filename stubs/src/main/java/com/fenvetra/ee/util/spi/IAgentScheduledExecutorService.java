// Stand-in for the scheduler that the host agent hands to this module.
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

public interface IAgentScheduledExecutorService {
    IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable task, long initialDelay, long delay, AgentTimeUnit unit);

    IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit);
}
