// Stand-in for the host agent's metric library: sends the slices that the reporter hands it.
package com.fenvetra.agent.metricgeneration;

public interface IMetricSender<K, V> {
    void sendMetrics(MetricsForTimeSlice<K, V> metricsForTimeSlice, IMetricSenderCallback metricSenderCallback);
}
