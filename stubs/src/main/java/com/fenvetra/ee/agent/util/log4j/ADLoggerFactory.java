// Stand-in for the host agent's logger factory: hands each call on to a Log4j 2 logger.
package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ADLoggerFactory {

    private ADLoggerFactory() {
    }

    public static IADLogger getLogger(String name) {
        return new Log4jADLogger(LogManager.getLogger(name));
    }

    private static final class Log4jADLogger implements IADLogger {
        private final Logger logger;

        Log4jADLogger(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void warn(String message) {
            logger.warn(message);
        }

        @Override
        public void error(String message) {
            logger.error(message);
        }

        @Override
        public void error(Object message, Throwable throwable) {
            logger.error(message, throwable);
        }

        @Override
        public void debug(String message) {
            logger.debug(message);
        }

        @Override
        public void debug(String message, Throwable throwable) {
            logger.debug(message, throwable);
        }

        @Override
        public void debugParams(String message, Object... params) {
            logger.debug(message, params);
        }

        @Override
        public void trace(String message) {
            logger.trace(message);
        }

        @Override
        public boolean isTraceEnabled() {
            return logger.isTraceEnabled();
        }
    }
}
