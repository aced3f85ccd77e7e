package com.melvetor.bg;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import app.thread2.TaskExecutor;

/**
 * On a device a process starts the app once, with its own APM pool (TaskExecutor's singleton: at most 16 threads, no
 * queue, DiscardOldestPolicy). Here one JVM starts the app for every test, and each start's init task sleeps up to 2 s
 * in ProcessReporter.getProcessExitInfo (the device holds no exit record): short tests filled the shared pool, and the
 * next task recursed through DiscardOldestPolicy until StackOverflowError. Before each test's app is set up, the
 * singleton is dropped, so the app's first getInstance() makes a new executor as a new process would; the earlier
 * apps' tasks end on their old pools' threads (META-INF/services installs this plugin for every test).
 */
public class ProcessApmPool implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(TaskExecutor.class, "instance", null);
    }
}
