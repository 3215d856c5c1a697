// Stand-in for the host agent's metric library: collects the values reported in a time slice;
// aggregate() gives the slice's value and starts the next slice.
package com.fenvetra.agent.metricgeneration.aggregation;

public abstract class AMetricAggregator<T> implements IMetricAggregator {
    protected long sum;
    protected long count;
    protected long min;
    protected long max;
    protected long last;
    private boolean changed;
    private long latestTime;

    protected AMetricAggregator() {
        resetLastAggregateValue();
    }

    public synchronized void reportNumber(long value) {
        record(value, 1, value, value);
        last = value;
    }

    public synchronized void reportDistribution(long sum, long count, long min, long max) {
        record(sum, count, min, max);
        last = sum / count;
    }

    private void record(long sum, long count, long min, long max) {
        this.sum += sum;
        this.count += count;
        this.min = Math.min(this.min, min);
        this.max = Math.max(this.max, max);
        changed = true;
        latestTime = System.currentTimeMillis();
    }

    public synchronized boolean isChanged() {
        return changed;
    }

    public synchronized T aggregate() {
        T value = createValue();
        resetLastAggregateValue();
        return value;
    }

    public synchronized void resetLastAggregateValue() {
        sum = 0;
        count = 0;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
        last = 0;
        changed = false;
    }

    public synchronized long getLatestTime() {
        return latestTime;
    }

    protected abstract T createValue();
}
