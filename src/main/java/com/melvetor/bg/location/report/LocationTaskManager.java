package com.melvetor.bg.location.report;

import com.melvetor.bg.location.report.model.LocationSubTask;
import com.melvetor.bg.location.report.model.TaskMeta;

/**
 * The tasks whose location is reported on a timer, and the reporting itself.
 */
public interface LocationTaskManager {

    /**
     * running true adds (or replaces) the task, false removes it; a null task is ignored.
     */
    void updateTask(boolean running, TaskMeta taskMeta);

    /**
     * Debug entry: sets the one task to report; valid false marks a task the server is expected to
     * refuse.
     */
    void initTask(boolean valid, TaskMeta taskMeta);

    boolean hasRunningTask();

    boolean isReporting();

    void startReport();

    void stopReport();

    void startTask();

    void startErrorTask();

    void startSubTaskReportRate(LocationSubTask subTask);

    void stopSubTaskReportRate(LocationSubTask subTask);

    void startLowPriorityScene(TaskMeta taskMeta);

    void stopLowPriorityScene(TaskMeta taskMeta, boolean immediately);
}
