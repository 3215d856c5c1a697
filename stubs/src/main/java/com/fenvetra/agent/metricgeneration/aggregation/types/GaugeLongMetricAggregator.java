// Stand-in for the host agent's metric library: the last value reported in the slice, with its
// min and max.
package com.fenvetra.agent.metricgeneration.aggregation.types;

import com.fenvetra.agent.metricgeneration.GenericRawMetricValue;
import com.fenvetra.agent.metricgeneration.MetricType;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;

public class GaugeLongMetricAggregator extends AMetricAggregator<GenericRawMetricValue> {
    private final MetricType metricType;

    public GaugeLongMetricAggregator(MetricType metricType) {
        this.metricType = metricType;
    }

    @Override
    protected GenericRawMetricValue createValue() {
        return new GenericRawMetricValue(metricType, last, min, max, sum, count);
    }
}
