// Stand-in for the host agent's metric library: creates, keeps and aggregates the aggregators.
package com.fenvetra.agent.metricgeneration.aggregation;

import com.fenvetra.agent.metricgeneration.exceptions.MetricUnavailableException;

import java.util.Map;

public interface IMetricAggregatorFactory<K, V> {
    IMetricAggregator safeGetAggregator(K metricIdentifier);

    IMetricAggregator registerAggregator(K metricIdentifier, IMetricAggregator metricAggregator);

    void unregisterAggregator(K metricIdentifier);

    IMetricAggregator getAggregator(K metricIdentifier) throws MetricUnavailableException;

    void purgeAll();

    void purge(K metricIdentifier);

    /**
     * The values of every aggregator changed since the last call.
     */
    Map<K, V> aggregateAll();
}
