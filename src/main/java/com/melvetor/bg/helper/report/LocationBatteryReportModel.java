/*
 * Serializable holder pairing a time with a battery level, kept from shrinking by @Keep.
 */
package com.melvetor.bg.helper.report;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class LocationBatteryReportModel implements Serializable {
    /**
     * Boxed types, so either field may be null until its setter is called.
     */
    Long time;
    Double level;

    public Double getLevel() {
        return level;
    }

    public Long getTime() {
        return time;
    }

    public void setLevel(Double level) {
        this.level = level;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "LocationBatteryReportModel{" +
                "time=" + time +
                ", level=" + level +
                '}';
    }
}
