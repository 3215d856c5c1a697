// Stand-in for the host agent's metric library: one aggregated value of a time slice.
package com.fenvetra.agent.metricgeneration;

public class GenericRawMetricValue {
    private final MetricType metricType;
    private final Long current;
    private final Long min;
    private final Long max;
    private final Long sum;
    private final long count;

    public GenericRawMetricValue(MetricType metricType, Long current, Long min, Long max, Long sum, long count) {
        this.metricType = metricType;
        this.current = current;
        this.min = min;
        this.max = max;
        this.sum = sum;
        this.count = count;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    public Long getCurrent() {
        return current;
    }

    public Long getMin() {
        return min;
    }

    public Long getMax() {
        return max;
    }

    public Long getSum() {
        return sum;
    }

    public long getCount() {
        return count;
    }
}
