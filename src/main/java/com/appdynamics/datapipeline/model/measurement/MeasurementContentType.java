package com.appdynamics.datapipeline.model.measurement;

/**
 * The shape of a measurement's value: one long, or a distribution of longs.
 */
public enum MeasurementContentType {
    NUMBER_LONG,
    /**
     * Used here by the METER measurements; the gauge and the rates use NUMBER_LONG.
     */
    DISTRIBUTION_LONG
}
