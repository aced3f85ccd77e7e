/*
 * Serializable record of one sub-task's reporting progress: an id, a start time and two counters,
 * set through the four-argument constructor and checked by isValid.
 */
package com.melvetor.bg.location.report.model;

import androidx.annotation.Keep;

import com.melvetor.bg.base.util.StringUtil;

import java.io.Serializable;

@Keep
public class ReportSubTask implements Serializable {
    String subTaskId;

    /**
     * -1 marks an unset start time, and the no-argument constructor keeps it, so such an instance
     * fails isValid.
     */
    private long startSystemTime = -1;
    private int reportIndex = 0;
    private int reportSuccessIndex = 0;

    public ReportSubTask() {
    }

    public ReportSubTask(String subTaskId, long startSystemTime, int reportIndex, int reportSuccessIndex) {
        this.subTaskId = subTaskId;
        this.startSystemTime = startSystemTime;
        this.reportIndex = reportIndex;
        this.reportSuccessIndex = reportSuccessIndex;
    }

    public int getReportIndex() {
        return reportIndex;
    }

    public int getReportSuccessIndex() {
        return reportSuccessIndex;
    }

    public long getStartSystemTime() {
        return startSystemTime;
    }

    public String getSubTaskId() {
        return subTaskId;
    }

    /**
     * 需要对需要解析的字段进行校验
     */
    public boolean isValid() {
        // All four checks must hold: subTaskId "a" with startSystemTime 0 is invalid, while
        // startSystemTime 1 with both counters at 0 passes, and any negative counter fails.
        return StringUtil.isNotEmpty(subTaskId)
                && startSystemTime > 0
                && reportIndex >= 0
                && reportSuccessIndex >= 0;
    }

    @Override
    public String toString() {
        return "ReportSubTask{" +
                "subTaskId='" + subTaskId + '\'' +
                ", startSystemTime=" + startSystemTime +
                ", reportIndex=" + reportIndex +
                ", reportSuccessIndex=" + reportSuccessIndex +
                '}';
    }
}
