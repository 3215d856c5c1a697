// Stand-in for the host agent's metric library: a distribution whose current value is the mean of
// what was reported in the slice.
package com.fenvetra.agent.metricgeneration.aggregation.types;

import com.fenvetra.agent.metricgeneration.GenericRawMetricValue;
import com.fenvetra.agent.metricgeneration.MetricType;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;

public class AverageLongMetricAggregator extends AMetricAggregator<GenericRawMetricValue> {

    @Override
    protected GenericRawMetricValue createValue() {
        return new GenericRawMetricValue(MetricType.DISTRIBUTION_LONG, sum / count, min, max, sum, count);
    }
}
