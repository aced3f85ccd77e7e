/*
 * Implements the binder stub that CPCallClientService returns from onBind, and turns each incoming
 * call into an instance of the target class it names. Both entry points run ThreadGuard.check,
 * reject an empty class name or null data, and set this module's class loader on the Bundle so the
 * "rc_d" Parcelable can be rebuilt. They then create the target through ClassFactory. invokeSync
 * runs the target on the calling binder thread and replies with a Bundle under "rc_rd". callAsync
 * posts the target to TaskExecutor, and the target replies through a ResultCallback.
 */
package xmg.mobilebase.cpcaller;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ipc.IpcInterface;
import ipc.ResultSender;
import report.ExceptionReporter;
import trace.CallTracer;
import executor.TaskExecutor;
import log.Logger;

class CallStub extends IpcInterface.IpcStub {

    final CPCallClientService service;

    CallStub(CPCallClientService service) {
        this.service = service;
    }

    @Override
    public Bundle invokeSync(@NonNull Bundle data, @NonNull String callClazz) {

        // Taken before any checks, so post_cost_time also covers validation, instantiation and
        // unparceling.
        long startTime = SystemClock.elapsedRealtime();

        ThreadGuard.check();

        if (TextUtils.isEmpty(callClazz)) {
            Logger.error("CP.CSS", "invokeSync fail, callClazz: %s", callClazz);
            // A null return marks a rejected request, while an exception thrown by the target
            // still yields a Bundle.
            return null;
        }

        if (data == null) {
            Logger.error("CP.CSS", "invokeSync fail, data: %s, callClazz: %s", data, callClazz);
            return null;
        }


        // ClassFactory yields null when callClazz cannot be created as a SyncCallTarget, which is
        // handled just below.
        SyncCallTarget target = ClassFactory.newInstance(callClazz, SyncCallTarget.class);

        if (target == null) {
            Logger.error("CP.CSS", "invokeSync fail, can not instance class %s.", callClazz);
            return null;
        }

        // Must come before getParcelable: without the module's class loader, custom Parcelable
        // classes stored in "rc_d" could not be resolved when the Bundle unparcels.
        data.setClassLoader(CPCallClientService.class.getClassLoader());

        CallInfo info = new CallInfo(callClazz, data);
        Parcelable rd = data.getParcelable("rc_d");

        Parcelable r = null;
        try {
            long invokePostTime = SystemClock.elapsedRealtime();

            r = target.invoke(rd);

            long invokeCallTime = SystemClock.elapsedRealtime();

            // Stored only when invoke returns normally; e.g. createTime 1000, start 1005, post
            // 1007 and return 1020 give cp_cost_time 5, post_cost_time 2 and invoke_call_cost_time
            // 13.
            info.metrics.put("cp_cost_time", startTime - info.createTime)
                    .put("post_cost_time", invokePostTime - startTime)
                    .put("invoke_call_cost_time", invokeCallTime - invokePostTime);


            if(info.traceEnabled){
                CallTracer.traceCall(service.getProcessName(), info, false);
            }

        } catch (Exception e) {
            Logger.error("CP.CSS", "catch exception when invokeSync, info: %s, stack: %s", info, Log.getStackTraceString(e));


            ExceptionReporter.report("CP.CSS", "invokeSync exception", e, info.metrics);


        }


        // Built even after an exception, in which case the caller gets a Bundle whose "rc_rd" is
        // null.
        Bundle bundle = new Bundle();
        bundle.putParcelable("rc_rd", r);

        return bundle;
    }

    @Override
    public void callAsync(@NonNull Bundle data, @NonNull String callClazz, @Nullable ResultSender callback) {
        long startTime = SystemClock.elapsedRealtime();

        ThreadGuard.check();

        if (TextUtils.isEmpty(callClazz)) {
            Logger.error("CP.CSS", "callAsync fail, clazz:%s", callClazz);
            return; // do not callback if request is illegal.
        }

        if (data == null) {
            Logger.error("CP.CSS", "callAsync fail, data: %s", data);
            return;
        }

        data.setClassLoader(CPCallClientService.class.getClassLoader());

        CallInfo info = new CallInfo(callClazz, data);

        Parcelable rd = data.getParcelable("rc_d");


        // The target is created on the binder thread before anything is posted, so a class that
        // cannot be loaded is rejected at once and no work is queued.
        AsyncCallTarget target = ClassFactory.newInstance(callClazz, AsyncCallTarget.class);
        if (target == null) {
            Logger.error("CP.CSS", "callAsync fail, can not instance class %s, with info: %s", callClazz, info);
            return; // do not callback if can no instance the callClazz.
        }


        // The binder call returns as soon as the task is posted; invokePostTime is read inside
        // run, so post_cost_time includes the time spent waiting in the executor queue.
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long invokePostTime = SystemClock.elapsedRealtime();

                    // Each call gets a new ResultCallback; the target may keep it and send its
                    // result after call returns, so invoke_call_cost_time measures only the call
                    // itself.
                    target.call(rd, new CPCallClientService.ResultCallback(info, callback));

                    long invokeCallTime = SystemClock.elapsedRealtime();


                    info.metrics.put("cp_cost_time", startTime - info.createTime)
                            .put("post_cost_time", invokePostTime - startTime)
                            .put("invoke_call_cost_time", invokeCallTime - invokePostTime);

                    if(info.traceEnabled){
                        CallTracer.traceCall(service.getProcessName(), info, true);
                    }
                } catch (Exception e) {
                    // An exception from call is logged and reported, and no result is sent from
                    // here.
                    Logger.error("CP.CSS", "catch exception when invokeAsync, info: %s, stack: %s", info, Log.getStackTraceString(e));

                    ExceptionReporter.report("CP.CSS", "invokeAsync exception", e, info.metrics);

                }
            }
        });
    }
}
