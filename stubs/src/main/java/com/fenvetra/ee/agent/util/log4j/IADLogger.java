// Stand-in for the host agent's logger interface: the members this module calls.
package com.fenvetra.ee.agent.util.log4j;

public interface IADLogger {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(Object message, Throwable throwable);

    void debug(String message);

    void debug(String message, Throwable throwable);

    /**
     * Fills each {} in the message with the next parameter.
     */
    void debugParams(String message, Object... params);

    void trace(String message);

    boolean isTraceEnabled();
}
