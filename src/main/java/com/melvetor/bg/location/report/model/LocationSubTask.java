/*
 * Holds an int scene value and task and sub-task string ids parsed from an untyped map argument,
 * and exposes them through getters and toString.
 */
package com.melvetor.bg.location.report.model;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.Map;

public class LocationSubTask {
    int trackScene;
    String taskId;
    String subTaskId;

    @SuppressWarnings("unchecked")
    public LocationSubTask(Object arguments) {
        // Any argument that is not a Map leaves trackScene at 0 and both ids null.
        if (arguments instanceof Map) {
            try {
                Map<String, Object> map = (Map<String, Object>) arguments;
                // A missing trackScene unboxes null and throws before the ids are read, so both
                // ids stay null; the exception is only logged.
                this.trackScene = (Integer) map.get("trackScene");
                this.taskId = (String) map.get("taskId");
                this.subTaskId = (String) map.get("subTaskId");
            } catch (Exception e) {
                Log.errorWithThrowable("LocationSubTask", "parseMap", e);
            }
        }
    }

    @Override
    public String toString() {
        return "LocationSubTask{" +
                "trackScene=" + trackScene +
                ", taskId='" + taskId + '\'' +
                ", subTaskId='" + subTaskId + '\'' +
                '}';
    }

    public String getSubTaskId() {
        return subTaskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getTrackScene() {
        return trackScene;
    }
}
