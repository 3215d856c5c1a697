// Stand-in for the host agent's metric library: names one metric, a measurement of a monitored
// object.
package com.fenvetra.agent.metricgeneration;

import com.appdynamics.edge.platform.proto.v1.Identifier;

import java.util.Objects;

public class MetricIdentifier {
    private final Identifier monitoredObjectIdentifier;
    private final String measurementTypeId;
    private final int category;

    public MetricIdentifier(Identifier monitoredObjectIdentifier, String measurementTypeId, int category) {
        this.monitoredObjectIdentifier = monitoredObjectIdentifier;
        this.measurementTypeId = measurementTypeId;
        this.category = category;
    }

    public Identifier getMonitoredObjectIdentifier() {
        return monitoredObjectIdentifier;
    }

    public String getMeasurementTypeId() {
        return measurementTypeId;
    }

    public int getCategory() {
        return category;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MetricIdentifier)) {
            return false;
        }
        MetricIdentifier other = (MetricIdentifier) o;
        return category == other.category && Objects.equals(monitoredObjectIdentifier, other.monitoredObjectIdentifier)
                && Objects.equals(measurementTypeId, other.measurementTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(monitoredObjectIdentifier, measurementTypeId, category);
    }

    @Override
    public String toString() {
        return "MetricIdentifier{" + monitoredObjectIdentifier.getTypeId() + "/" + monitoredObjectIdentifier.getId()
                + ", " + measurementTypeId + ", category=" + category + "}";
    }
}
