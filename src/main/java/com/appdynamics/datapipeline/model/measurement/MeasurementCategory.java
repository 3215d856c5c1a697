package com.appdynamics.datapipeline.model.measurement;

/**
 * How a measurement is aggregated; the int is the category id that the metric channel maps to a
 * category name.
 */
public enum MeasurementCategory {
    METER(0),
    COUNTER(1),
    RATE(2),
    GAUGE(3);

    /**
     * Ids are given explicitly, so reordering the constants leaves them unchanged; they now run 0
     * to 3.
     */
    private final int category;

    MeasurementCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }
}
