// Stand-in for the host agent's metric library: at the end of each time slice it aggregates every
// metric and has the reporter send the result. A slice is 60 seconds; the system property
// metricgeneration.timeslice.seconds shortens it for runs and tests.
package com.fenvetra.agent.metricgeneration;

import com.fenvetra.agent.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.agent.metricgeneration.common.AgentType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Map;

public class MetricGenerationService<K, V> {
    private final IMetricAggregatorFactory<K, V> metricAggregatorFactory;
    private final MetricReporter<K, V> metricReporter;
    private final long timeSliceMillis = Long.getLong("metricgeneration.timeslice.seconds", 60) * 1000;
    private IAgentScheduledFuture scheduledJob;

    public MetricGenerationService(AgentType agentType, IMetricSender<K, V> metricSender,
                                   IMetricAggregatorFactory<K, V> metricAggregatorFactory,
                                   IAgentScheduledExecutorService executorService) {
        this.metricAggregatorFactory = metricAggregatorFactory;
        this.metricReporter = new MetricReporter<>(metricSender);
        createScheduleJobs(executorService);
    }

    /**
     * Runs at each slice boundary.
     */
    public void createScheduleJobs(IAgentScheduledExecutorService executorService) {
        long untilNextSlice = timeSliceMillis - System.currentTimeMillis() % timeSliceMillis;
        scheduledJob = executorService.scheduleAtFixedRate(this::endTimeSlice, untilNextSlice, timeSliceMillis,
                AgentTimeUnit.MILLISECONDS);
    }

    public void cancelScheduledJobs() {
        scheduledJob.cancel(false);
    }

    public IMetricAggregatorFactory<K, V> getMetricAggregatorFactory() {
        return metricAggregatorFactory;
    }

    public MetricReporter<K, V> getMetricReporter() {
        return metricReporter;
    }

    /**
     * The slice that just ended is stamped with its start.
     */
    private void endTimeSlice() {
        long now = System.currentTimeMillis();
        long timeSliceStart = now - now % timeSliceMillis - timeSliceMillis;
        Map<K, V> values = metricAggregatorFactory.aggregateAll();
        if (!values.isEmpty()) {
            metricReporter.enqueue(new MetricsForTimeSlice<>(timeSliceStart, values));
        }
        metricReporter.report();
    }
}
