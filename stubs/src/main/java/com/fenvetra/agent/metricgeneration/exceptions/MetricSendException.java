// Stand-in for the host agent's metric library exception.
package com.fenvetra.agent.metricgeneration.exceptions;

public class MetricSendException extends Exception {
    public MetricSendException(Throwable cause) {
        super(cause);
    }
}
