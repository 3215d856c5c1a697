// Stand-in for the host agent's task type.
package com.fenvetra.ee.util.javaspecific.threads;

public interface IAgentRunnable extends Runnable {
}
