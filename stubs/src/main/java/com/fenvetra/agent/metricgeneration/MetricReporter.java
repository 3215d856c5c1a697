// Stand-in for the host agent's metric library: hands queued time slices to the metric sender.
package com.fenvetra.agent.metricgeneration;

import com.fenvetra.agent.metricgeneration.exceptions.MetricSendException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MetricReporter<K, V> {
    private static final IADLogger logger = ADLoggerFactory.getLogger(MetricReporter.class.getName());

    private final IMetricSender<K, V> metricSender;
    private final Queue<MetricsForTimeSlice<K, V>> queue = new ConcurrentLinkedQueue<>();
    private final Set<IMetricSenderCallback> metricSenderCallbacks = ConcurrentHashMap.newKeySet();

    MetricReporter(IMetricSender<K, V> metricSender) {
        this.metricSender = metricSender;
    }

    void enqueue(MetricsForTimeSlice<K, V> metricsForTimeSlice) {
        queue.add(metricsForTimeSlice);
    }

    /**
     * Sends every queued slice; each callback stays known until the sender reports its outcome.
     */
    void report() {
        MetricsForTimeSlice<K, V> metricsForTimeSlice;
        while ((metricsForTimeSlice = queue.poll()) != null) {
            SliceCallback callback = new SliceCallback(metricsForTimeSlice.getTimeSliceStartTimestamp());
            metricSenderCallbacks.add(callback);
            metricSender.sendMetrics(metricsForTimeSlice, callback);
        }
    }

    public void clearQueue() {
        queue.clear();
    }

    public void clearMetricSenderCallbacks() {
        metricSenderCallbacks.clear();
    }

    private class SliceCallback implements IMetricSenderCallback {
        private final long timeSliceStartTimestamp;

        SliceCallback(long timeSliceStartTimestamp) {
            this.timeSliceStartTimestamp = timeSliceStartTimestamp;
        }

        @Override
        public void completed(MetricStatusResponse metricStatusResponse) {
            if (metricSenderCallbacks.remove(this)) {
                logger.debug("Slice " + timeSliceStartTimestamp + " sent, success: " + metricStatusResponse.isSuccess());
            }
        }

        @Override
        public void failed(MetricSendException e) {
            if (metricSenderCallbacks.remove(this)) {
                logger.debug("Slice " + timeSliceStartTimestamp + " failed", e);
            }
        }

        @Override
        public void cancelled() {
            if (metricSenderCallbacks.remove(this)) {
                logger.debug("Slice " + timeSliceStartTimestamp + " cancelled");
            }
        }
    }
}
