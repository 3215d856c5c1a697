// Stand-in for the host agent's metric library: how a sender tells the reporter a slice's outcome.
package com.fenvetra.agent.metricgeneration;

import com.fenvetra.agent.metricgeneration.exceptions.MetricSendException;

public interface IMetricSenderCallback {
    void completed(MetricStatusResponse metricStatusResponse);

    void failed(MetricSendException e);

    void cancelled();
}
