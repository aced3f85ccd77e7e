/*
 * Base of every PMM report. Subclass builders fill its protected fields directly. The static
 * helpers putStrings, putLongs and putFloats copy a caller's map into the report's maps, skipping
 * null entries. The getters return the live maps, not copies, so whatever a reader adds becomes
 * part of the report.
 */
package xmg.mobilebase.core.track.api.pmm.params;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.core.track.api.pmm.PMMReportType;

/**
 * One PMM report: its type and id, string tags (indexed) and extras, long and float values, and
 * where and how it is sent. The maps are mutable, so interceptors may add to them.
 */
public abstract class ReportParams {

    /**
     * Set once by the subclass constructor; through PMMReportType it fixes the category, type
     * number and path of the report.
     */
    protected final PMMReportType reportType;
    /**
     * Null until a builder's id setter runs.
     */
    protected String idRawValue;
    protected final Map<String, String> tags = new HashMap<>();
    protected final Map<String, String> extras = new HashMap<>();
    protected final Map<String, List<Long>> longValues = new HashMap<>();
    protected final Map<String, List<Float>> floatValues = new HashMap<>();
    /**
     * Stamped when the params are created; PmmParams can restamp it with prepare.
     */
    protected long timestamp = System.currentTimeMillis();
    /**
     * This class has no setters for the page, app, side, bizApi and realTime fields, so they keep
     * their defaults of 0, null or false unless a subclass sets them.
     */
    protected int pageSn;
    @Nullable
    protected String pagePath;
    @Nullable
    protected String app;
    @Nullable
    protected String bizSide;
    /**
     * 10000 keeps every report; 2500 would keep about one in four.
     */
    protected int defaultRatio = 10000;
    protected boolean bizApi;
    protected boolean realTime;

    protected ReportParams(PMMReportType reportType) {
        this.reportType = reportType;
    }

    public PMMReportType getReportType() {
        return reportType;
    }

    public String getIdRawValue() {
        return idRawValue;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, List<Long>> getLongValues() {
        return longValues;
    }

    public Map<String, List<Float>> getFloatValues() {
        return floatValues;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPageSn() {
        return pageSn;
    }

    @Nullable
    public String getPagePath() {
        return pagePath;
    }

    @Nullable
    public String getApp() {
        return app;
    }

    @Nullable
    public String getBizSide() {
        return bizSide;
    }

    /**
     * Sampling ratio out of 10000 used when no sampling config names this report.
     */
    public int getDefaultRatio() {
        return defaultRatio;
    }

    public boolean isBizApi() {
        return bizApi;
    }

    public boolean isRealTime() {
        return realTime;
    }

    /**
     * Entries with a null key or value are skipped; the others are turned to text and overwrite
     * equal keys.
     */
    static void putStrings(Map<String, String> target, @Nullable Map<?, ?> source) {
        if (source == null) {
            return;
        }
        for (Map.Entry<?, ?> e : source.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                target.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
    }

    /**
     * Each key gets a fresh one-element list holding longValue, so fractions are cut, e.g. 7.8
     * becomes 7.
     */
    static void putLongs(Map<String, List<Long>> target, @Nullable Map<String, ? extends Number> source) {
        if (source == null) {
            return;
        }
        for (Map.Entry<String, ? extends Number> e : source.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                List<Long> list = new ArrayList<>(1);
                list.add(e.getValue().longValue());
                target.put(e.getKey(), list);
            }
        }
    }

    /**
     * floatValue can round large values, e.g. 16777217 becomes 16777216.0.
     */
    static void putFloats(Map<String, List<Float>> target, @Nullable Map<String, ? extends Number> source) {
        if (source == null) {
            return;
        }
        for (Map.Entry<String, ? extends Number> e : source.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                List<Float> list = new ArrayList<>(1);
                list.add(e.getValue().floatValue());
                target.put(e.getKey(), list);
            }
        }
    }
}
