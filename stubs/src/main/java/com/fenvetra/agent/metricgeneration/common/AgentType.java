// Stand-in for the host agent's metric library: the kind of agent that generates the metrics.
package com.fenvetra.agent.metricgeneration.common;

public enum AgentType {
    APP_AGENT
}
