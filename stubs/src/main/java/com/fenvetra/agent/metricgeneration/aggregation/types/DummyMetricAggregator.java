// Stand-in for the host agent's metric library: takes reports and never changes.
package com.fenvetra.agent.metricgeneration.aggregation.types;

import com.fenvetra.agent.metricgeneration.GenericRawMetricValue;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;

public final class DummyMetricAggregator extends AMetricAggregator<GenericRawMetricValue> {
    private static final DummyMetricAggregator INSTANCE = new DummyMetricAggregator();

    private DummyMetricAggregator() {
    }

    public static DummyMetricAggregator getInstance() {
        return INSTANCE;
    }

    @Override
    public void reportNumber(long value) {
    }

    @Override
    public void reportDistribution(long sum, long count, long min, long max) {
    }

    @Override
    protected GenericRawMetricValue createValue() {
        return null;
    }
}
