// Stand-in for the host agent's metric library exception.
package com.fenvetra.agent.metricgeneration.exceptions;

public class MetricUnavailableException extends Exception {
    public MetricUnavailableException(String message) {
        super(message);
    }
}
