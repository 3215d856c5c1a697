// Stand-in for the host agent's metric library: the shape of an aggregated value.
package com.fenvetra.agent.metricgeneration;

public enum MetricType {
    NUMBER_LONG,
    DISTRIBUTION_LONG
}
