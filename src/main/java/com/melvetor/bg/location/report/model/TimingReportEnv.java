/*
 * Carries a snapshot of conditions for timed reporting: two scene-id collections, a role list, a
 * minute-of-day value and a foreground flag. Every setter returns this, so a caller can fill it in
 * one chain; fields left unset stay null, 0 or false.
 */
package com.melvetor.bg.location.report.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * The fields are package-private, so classes in this package can read and write them directly
 * without the setters.
 */
public class TimingReportEnv implements Serializable {

    Collection<Integer> lowPrioritySceneList;

    Collection<Integer> workingSceneList;

    List<String> roleList;

    long minuteOfDay;

    boolean foreground;


    public Collection<Integer> getLowPrioritySceneList() {
        return lowPrioritySceneList;
    }

    public long getMinuteOfDay() {
        return minuteOfDay;
    }

    public List<String> getRoleList() {
        return roleList;
    }


    public boolean isForeground() {
        return foreground;
    }

    public Collection<Integer> getWorkingSceneList() {
        return workingSceneList;
    }

    public TimingReportEnv setForeground(boolean foreground) {
        this.foreground = foreground;
        return this;
    }

    public TimingReportEnv setLowPrioritySceneList(Collection<Integer> lowPrioritySceneList) {
        this.lowPrioritySceneList = lowPrioritySceneList;
        return this;
    }

    public TimingReportEnv setMinuteOfDay(long minuteOfDay) {
        this.minuteOfDay = minuteOfDay;
        return this;
    }

    public TimingReportEnv setRoleList(List<String> roleList) {
        this.roleList = roleList;
        return this;
    }

    public TimingReportEnv setWorkingSceneList(Collection<Integer> workingSceneList) {
        this.workingSceneList = workingSceneList;
        return this;
    }
}
