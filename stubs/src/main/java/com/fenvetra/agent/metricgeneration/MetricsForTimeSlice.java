// Stand-in for the host agent's metric library: the values of one time slice.
package com.fenvetra.agent.metricgeneration;

import java.util.Map;

public class MetricsForTimeSlice<K, V> {
    private final long timeSliceStartTimestamp;
    private final Map<K, V> metricIdentifierToValueMap;

    public MetricsForTimeSlice(long timeSliceStartTimestamp, Map<K, V> metricIdentifierToValueMap) {
        this.timeSliceStartTimestamp = timeSliceStartTimestamp;
        this.metricIdentifierToValueMap = metricIdentifierToValueMap;
    }

    public long getTimeSliceStartTimestamp() {
        return timeSliceStartTimestamp;
    }

    public Map<K, V> getMetricIdentifierToValueMap() {
        return metricIdentifierToValueMap;
    }
}
