package com.melvetor.bg.location.report;

/**
 * Holds the process's one location reporter.
 */
public class LocationReportMetricHolder {
    private static final LocationTaskManager INSTANCE = new LocationReporter2();

    public static LocationTaskManager getInstance() {
        return INSTANCE;
    }
}
