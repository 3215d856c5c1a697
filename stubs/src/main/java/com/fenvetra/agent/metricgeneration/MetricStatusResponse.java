// Stand-in for the host agent's metric library: the outcome of sending a slice.
package com.fenvetra.agent.metricgeneration;

public class MetricStatusResponse {
    private final boolean success;

    private MetricStatusResponse(boolean success) {
        this.success = success;
    }

    public static MetricStatusResponse of(boolean success) {
        return new MetricStatusResponse(success);
    }

    public boolean isSuccess() {
        return success;
    }
}
