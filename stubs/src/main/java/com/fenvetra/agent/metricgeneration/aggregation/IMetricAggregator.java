// Stand-in for the host agent's metric library: an aggregator as the factory holds it.
package com.fenvetra.agent.metricgeneration.aggregation;

public interface IMetricAggregator {
}
