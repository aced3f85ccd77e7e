/*
 * Holds a tracking task's settings: identity values, a report end time and period, an hour window
 * and two string-keyed maps. Most scalar setters return this for chaining, but the map, period and
 * taskId setters return void and so end a chain. Equality and hashing use only wid, orgType and
 * trackScene, so instances act as keys that ignore taskId, maps and timing.
 */
package com.melvetor.bg.location.report.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

@Keep
public class TaskMeta implements Serializable {
    private long wid;
    private long orgType;
    private String taskId;
    private int trackScene;

    /**
     * This field, reportPeriod, startHour and endHour all start at -1 as their unset value.
     */
    private long reportEndMills = -1;
    private long reportPeriod = -1;
    private Map<String, String> stringMap;
    private Map<String, Long> longMap;

    private int startHour = -1;
    private int endHour = -1;

    public TaskMeta() {

    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(obj instanceof TaskMeta)) {
            return false;
        }

        TaskMeta sample = (TaskMeta) obj;
        if (sample.wid != wid) {
            return false;
        }

        if (sample.orgType != orgType) {
            return false;
        }

        // taskId, the maps and the timing fields are not compared, so two metas with the same wid,
        // orgType and trackScene but different taskIds are equal.
        if (trackScene != sample.trackScene) {
            return false;
        }

        return true;
    }

    /**
     * Returns null both when longMap is unset and when it lacks the outWarehouseTime key, so
     * callers must null-check before unboxing.
     */
    public Long getOutWarehouseTimeMills() {
        if (longMap == null) {
            return null;
        }
        return longMap.get("outWarehouseTime");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TaskMeta{");
        sb.append("trackScene=");
        sb.append(trackScene);
        sb.append(",taskId=");
        sb.append(taskId);
        sb.append(",wid=");
        sb.append(wid);
        sb.append(",orgType=");
        sb.append(orgType);
        sb.append(",reportEndMills=");
        sb.append(reportEndMills);
        // reportPeriod is printed only when positive, so both the unset -1 and 0 are left out; the
        // hour window is never printed.
        if (reportPeriod > 0) {
            sb.append(",reportPeriod=");
            sb.append(reportPeriod);
        }
        sb.append(",stringMap=").append(stringMap);
        sb.append(",longMap=").append(longMap);

        sb.append('}');
        return sb.toString();
    }

    public int getEndHour() {
        return endHour;
    }

    public Map<String, Long> getLongMap() {
        return longMap;
    }

    public long getOrgType() {
        return orgType;
    }

    public long getReportEndMills() {
        return reportEndMills;
    }

    public long getReportPeriod() {
        return reportPeriod;
    }

    public int getStartHour() {
        return startHour;
    }

    public Map<String, String> getStringMap() {
        return stringMap;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getTrackScene() {
        return trackScene;
    }

    public long getWid() {
        return wid;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal instances always produce
        // the same hash.
        return Objects.hash(wid, orgType, trackScene);
    }

    /**
     * 判断 任务是否为 分配业务 相关
     *
     * @return trackScene 为 1 或 2 时返回 true
     */
    public boolean isAllocateBiz() {
        return trackScene == 1
                || trackScene == 2;
    }

    public TaskMeta setEndHour(int endHour) {
        this.endHour = endHour;
        return this;
    }

    public void setLongMap(Map<String, Long> longMap) {
        this.longMap = longMap;
    }

    public TaskMeta setOrgType(long orgType) {
        this.orgType = orgType;
        return this;
    }

    public TaskMeta setReportEndMills(long reportEndMills) {
        this.reportEndMills = reportEndMills;
        return this;
    }

    public void setReportPeriod(long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public TaskMeta setStartHour(int startHour) {
        this.startHour = startHour;
        return this;
    }

    public void setStringMap(Map<String, String> stringMap) {
        this.stringMap = stringMap;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public TaskMeta setTrackScene(int trackScene) {
        this.trackScene = trackScene;
        return this;
    }

    public TaskMeta setWid(long wid) {
        this.wid = wid;
        return this;
    }
}
