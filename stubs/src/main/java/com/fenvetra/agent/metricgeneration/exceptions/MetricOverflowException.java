// Stand-in for the host agent's metric library exception.
package com.fenvetra.agent.metricgeneration.exceptions;

public class MetricOverflowException extends RuntimeException {
    public MetricOverflowException(String message) {
        super(message);
    }
}
