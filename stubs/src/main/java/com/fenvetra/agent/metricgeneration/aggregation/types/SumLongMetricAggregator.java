// Stand-in for the host agent's metric library: the sum of what was reported in the slice.
package com.fenvetra.agent.metricgeneration.aggregation.types;

import com.fenvetra.agent.metricgeneration.GenericRawMetricValue;
import com.fenvetra.agent.metricgeneration.MetricType;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;

public class SumLongMetricAggregator extends AMetricAggregator<GenericRawMetricValue> {
    private final MetricType metricType;

    public SumLongMetricAggregator(MetricType metricType) {
        this.metricType = metricType;
    }

    @Override
    protected GenericRawMetricValue createValue() {
        return new GenericRawMetricValue(metricType, sum, min, max, sum, count);
    }
}
