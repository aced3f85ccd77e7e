/*
 * Reports IPC invoker lifecycle events as stats records, and reports handled exceptions to the
 * crash plugin when a flow-control check allows it. Each callback passes a small report method to
 * StatsBuilder.report. That method fills a builder with a moduleId, the processes involved,
 * foreground state and the experiment string, then sends it. Invoke-begin and payload-size
 * callbacks are sampled with values read from remote config at construction. Payload sizes are
 * measured by marshalling into a Parcel on a dedicated handler thread, and only payloads over the
 * configured byte threshold are reported.
 */
package ipc.impl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.crash.CrashPlugin;

import app.exp.ExpConfigManager;

import app.ipc.BoolStrings;

import config.remote.ConfigManager;

import cc.suitalk.ipcinvoker.IPCInvokeLogic;
import cc.suitalk.ipcinvoker.InvokeTaskInfo;

import ipc.support.IpcAppStatus;
import log.Logger;

import stats.StatsBuilder;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.putils.NumberUtils;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;

import monitor.InvokerMonitor;

public class IpcInvokerMonitoring implements InvokerMonitor {

    /**
     * Sampling value passed to StatsBuilder.isSampled before an onInvokeBegin report. It is read
     * once in the constructor, so a config change reaches only new instances.
     */
    private final int invokeReportSampling;
    /**
     * Sampling value shared by both size paths: onDataSize, and onRequestData/onResultData through
     * calculateDataSize.
     */
    private final int dataSizeReportSampling;
    /**
     * Byte limit compared against a marshalled Parcel's dataSize. Its default is 100 * 1024 =
     * 102400.
     */
    private final int dataSizeThreshold;
    /**
     * Sent as the exp field on almost every record built here.
     */
    private final String experiment;
    /**
     * Handler that takes Parcel marshalling off the calling thread. It is created once per
     * instance.
     */
    private final HandlerWrapper handler;


    public IpcInvokerMonitoring(String experiment) {
        this.experiment = experiment;
        // Each config value goes through NumberUtils.parseInt with the second argument as its
        // fallback, so a null from getConfiguration still yields 200, 10 or 102400.
        invokeReportSampling = NumberUtils.parseInt(ConfigManager.getInstance().getConfiguration("ipcinvoker.invoke_report_sampling", null), 200);
        dataSizeReportSampling = NumberUtils.parseInt(ConfigManager.getInstance().getConfiguration("ipcinvoker.task_data_size_report_sampling_v1", null), 10);
        dataSizeThreshold = NumberUtils.parseInt(ConfigManager.getInstance().getConfiguration("ipcinvoker.task_data_size_threshold", null), 100 * 1024);
        this.handler = HandlerBuilder.createCustom(ThreadBiz.BS);
    }

    @Override
    public boolean onInvokeBegin(String taskClass, InvokeTaskInfo listener, boolean async) {
        // Only the begin event is sampled. onInvokeEnd reports every call, so begin and end counts
        // are not directly comparable.
        if (!StatsBuilder.isSampled(invokeReportSampling)) {
            return false;
        }
        StatsBuilder.report(10679L, builder -> reportInvokeBegin(listener, async, builder));
        // True means a report was queued for this call. False means the call fell outside the
        // sample.
        return true;
    }

    /**
     * Writes the fields shared by invoke and size reports and returns the same builder for
     * chaining more fields before send. isForeground is read when this runs, which for size
     * reports is on the handler thread after the call.
     */
    private static StatsBuilder fillTaskInfo(@NonNull StatsBuilder sb, @NonNull String moduleId, @NonNull InvokeTaskInfo listener) {
        return sb.put("moduleId", moduleId)
                        .put("execProcess", listener.execProcess)
                        .put("invokeProcess", listener.invokeProcess)
                        .put("isForeground", BoolStrings.toBoolString(IpcAppStatus.isAppForeground()))
                        .put("taskClass", listener.taskClass)
                        .putExtras(listener.extras)
                ;
    }

    @Override
    public void onExceptionOccur(@NonNull String message, @NonNull String className, @NonNull Exception t, @Nullable CallInfo info) {
        // Each exception is sent as a stats record and also goes through reportThrowable, which
        // may log it as a handled exception.
        StatsBuilder.report(10557L, builder -> reportExceptionOccur(info, className, message, t, builder));
        reportThrowable(t, "ab_ipcinvoker_monitoring_exception_sampling_5690", false);
    }

    /**
     * Copies only entries whose value is a String, so other types and nulls are dropped: {a="x",
     * b=3} becomes {a="x"}. A null or empty map yields a new empty map, never null.
     */
    private static @NonNull Map<String, String> toStringMap(@Nullable Map<String, Object> map) {
        Map<String, String> result = new HashMap<>();
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() instanceof String) {
                    result.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return result;
    }

    @Override
    public void onDataSize(@NonNull InvokeTaskInfo listener, @NonNull Bundle requestData, @Nullable Parcelable resultData) {
        if (!StatsBuilder.isSampled(dataSizeReportSampling)) {
            return;
        }
        // The request Bundle and the result are measured together in one posted task, which holds
        // references to both until it runs.
        handler.post("IPCInvoker#calculateDataSize", () -> reportDataSize(requestData, resultData, listener));
    }

    @Override
    public void onResultData(@NonNull InvokeTaskInfo listener, @Nullable Parcelable data) {
        // subType 2 marks the result payload, while onRequestData uses 1.
        calculateDataSize(listener, data, 2);
    }

    @Override
    public void onEventError(@NonNull String fromProcess, @NonNull String toProcess, @NonNull String event, boolean unregister) {
        // Failures while unregistering are ignored, so only registration failures are reported,
        // matching the fixed msg in reportEventError.
        if (unregister) {
            return;
        }
        StatsBuilder.report(70188L, builder -> reportEventError(fromProcess, toProcess, event, builder));
    }

    @Override
    public void onAfterBindService(@NonNull String process, boolean success, long bindCost, @NonNull CallInfo info) {
        StatsBuilder.report(10557L, builder -> reportAfterBind(process, info, success, bindCost, builder));
    }

    @Override
    public void onRequestData(@NonNull InvokeTaskInfo listener, @NonNull Bundle data) {
        calculateDataSize(listener, data, 1);
    }

    @Override
    public boolean onBeforeBindService(@NonNull String process, @NonNull CallInfo info) {
        StatsBuilder.report(10557L, builder -> reportBeforeBind(process, info, builder));
        // Returns true unconditionally after queuing the report.
        return true;
    }

    @Override
    public void onReportException(@NonNull String message, @NonNull String className, @NonNull Exception t, @Nullable CallInfo info) {
        // Unlike onExceptionOccur, no stats record is sent here, and withLog is true for the
        // flow-control check.
        reportThrowable(t, "ab_ipcinvoker_report_exception_sampling_5910", true);
    }

    @Override
    public void onInitEnd(@NonNull String process, long costMs) {
        StatsBuilder.report(10679L, builder -> reportInitEnd(process, costMs, builder));
    }

    @Override
    public void onInvokeEnd(@NonNull String taskClass, @NonNull InvokeTaskInfo listener, boolean async) {
        StatsBuilder.report(10679L, builder -> reportInvokeEnd(listener, async, builder));
    }

    @Override
    public void onServiceConnectStatusChanged(@NonNull String process, boolean connected, long aliveTime) {
        StatsBuilder.report(10557L, builder -> reportServiceConnectStatus(process, connected, aliveTime, builder));
    }

    @Override
    public void onErrorOccur(@NonNull String tag, @NonNull String message, @Nullable CallInfo info) {
        StatsBuilder.report(10952L, builder -> reportErrorOccur(info, tag, message, builder));
    }

    @Override
    public void onBindService(@NonNull String process, @NonNull CallInfo info) {
        StatsBuilder.report(10557L, builder -> reportOnBind(info, process, builder));
    }

    ///////////////////////////////start report
    private void reportAfterBind(String execProcess, CallInfo info, boolean success, long bindCost, StatsBuilder builder) {
        // invokeProcess comes from the current process name, and execProcess from the argument.
        builder.put("moduleId", "afterBindService")
                .put("execProcess", execProcess)
                .put("invokeProcess", IPCInvokeLogic.getCurrentProcessName())
                .put("taskClass", info.getString("taskClass", null))
                .put("isForeground", BoolStrings.toBoolString(IpcAppStatus.isAppForeground()))
                .put("success", BoolStrings.toBoolString(success))
                .put("exp", experiment)
                .putLong("costTime", bindCost)
                .send();
    }

    private void reportBeforeBind(String execProcess, CallInfo info, StatsBuilder builder) {
        builder.put("moduleId", "beforeBindService")
                .put("execProcess", execProcess)
                .put("invokeProcess", IPCInvokeLogic.getCurrentProcessName())
                .put("taskClass", info.getString("taskClass", null))
                .put("isForeground", BoolStrings.toBoolString(IpcAppStatus.isAppForeground()))
                .put("exp", experiment)
                .send();
    }

    private void reportOnBind(CallInfo info, String execProcess, StatsBuilder builder) {
        long now = System.currentTimeMillis();
        // Bind cost runs from the c_t timestamp in CallInfo to now, and a missing c_t defaults to
        // now, giving 0. A cost over 60000 ms sets isRestartService: a c_t 90 s ago gives 90000
        // and "true".
        long bindCost = now - info.getLong("c_t", now);
        builder.put("moduleId", "onBindService")
                .put("execProcess", execProcess)
                .put("invokeProcess", info.getString("c_p", null))
                .put("taskClass", info.getString("c_tc", null))
                .put("isForeground", BoolStrings.toBoolString(IpcAppStatus.isAppForeground()))
                .put("isRestartService", BoolStrings.toBoolString(bindCost > 60000))
                .put("startProcessComponent", IpcAppStatus.getProcessName())
                .put("exp", experiment)
                .send();
    }

    private void reportErrorOccur(CallInfo info, String tag, String message, StatsBuilder builder) {
        // Only String-valued extras are copied, and they are put before the fixed keys.
        if (info != null) {
            builder.putAll(toStringMap(info.getExtras()));
        }
        builder.put("moduleId", "onErrorOccur")
                .put("tag", tag)
                .put("msg", message)
                .put("process", IPCInvokeLogic.getCurrentProcessName())
                .put("isForeground", BoolStrings.toBoolString(IpcAppStatus.isAppForeground()))
                .put("exp", experiment)
                .send();
    }

    private void reportExceptionOccur(CallInfo info, String tag, String message, Exception t, StatsBuilder builder) {
        // With a listener, the record carries per-task fields. Without one, it carries a single
        // process value from the CallInfo. With no CallInfo at all, only the generic fields below
        // are sent.
        if (info != null) {
            InvokeTaskInfo listener = info.getListener();
            if (listener != null) {
                builder.putIfPresent("taskClass", listener.taskClass);
                builder.put("invokeProcess", listener.invokeProcess);
                builder.put("execProcess", listener.execProcess);
            } else {
                builder.put("process", info.getStringValue("process", null));
            }
            builder.putExtras(info.getExtras());
        }
        builder.put("moduleId", "onExceptionOccur")
                .put("tag", tag)
                .put("msg", message)
                .put("isForeground", BoolStrings.toBoolString(IpcAppStatus.isAppForeground()))
                .put("exp", experiment)
                .putIfPresent("exception", t.getMessage())
                .putIfPresent("exceptionClass", t.getClass().getName())
                .send();
    }

    private void reportInitEnd(String process, long costMs, StatsBuilder builder) {
        builder.put("moduleId", "onInitEnd")
                .put("process", process)
                .put("isForeground", BoolStrings.toBoolString(IpcAppStatus.isAppForeground()))
                .put("exp", experiment)
                .putLong("costTime", costMs)
                .send();
    }

    private void reportInvokeBegin(InvokeTaskInfo listener, boolean async, StatsBuilder builder) {
        fillTaskInfo(builder, "onInvokeBegin", listener)
                .put("isAsyncTask", BoolStrings.toBoolString(async))
                .put("exp", experiment)
                .putLong("originCount", 1)
                .send();
    }

    private void reportInvokeEnd(InvokeTaskInfo listener, boolean async, StatsBuilder builder) {
        fillTaskInfo(builder, "onInvokeEnd", listener)
                .put("isAsyncTask", BoolStrings.toBoolString(async))
                .put("exp", experiment)
                .putLong("originCount", 1)
                .send();
    }

    private void reportEventError(String fromProcess, String toProcess, String event, StatsBuilder builder) {
        builder.put("moduleId", "onEventError")
                .put("invokeProcess", fromProcess)
                .put("execProcess", toProcess)
                .put("event", event)
                .put("msg", "register error")
                .put("isForeground", BoolStrings.toBoolString(IpcAppStatus.isAppForeground()))
                .put("exp", experiment)
                .send();
    }

    private void reportServiceConnectStatus(String process, boolean connected, long aliveTime, StatsBuilder builder) {
        builder.put("moduleId", "onServiceConnectStatusChanged")
                .put("execProcess", process)
                .put("invokeProcess", IPCInvokeLogic.getCurrentProcessName())
                .put("isForeground", BoolStrings.toBoolString(IpcAppStatus.isAppForeground()))
                .put("connected", BoolStrings.toBoolString(connected))
                .put("exp", experiment)
                .putLong("aliveTime", aliveTime)
                .send();
    }

    ////////////////////////dataSize start

    /**
     * @param listener 透传
     * @param subType  1：requestData过大；2：resultData过大
     */
    private void calculateDataSize(@NonNull InvokeTaskInfo listener, @Nullable Parcelable data, int subType) {
        // A null payload returns before sampling is checked, so nothing is posted for it.
        if (data == null || !StatsBuilder.isSampled(dataSizeReportSampling)) {
            return;
        }
        // The Parcelable is captured by reference and written later on the handler thread, so the
        // size reflects its state when the task runs.
        handler.post("IPCInvoker#calculateDataSize", () -> checkParcelSizeAsync(data, listener, subType));
    }

    private static void reportThrowable(@NonNull Throwable e, String scene, boolean withLog) {
        // The crash log happens only when isFlowControl returns true for this scene. withLog is
        // forwarded as its second argument.
        if (ExpConfigManager.getExpProvider().isFlowControl(scene, withLog)) {
            CrashPlugin.getInstance().logHandledException(e);
        }
    }

    private void checkParcelSizeAsync(Parcelable data, InvokeTaskInfo listener, int subType) {
        try {
            final Parcel parcel = Parcel.obtain();
            // The size is the byte count writeParcelable produces with flags 0. The Parcel is
            // recycled before the comparison, so it is returned on the normal path.
            parcel.writeParcelable(data, 0);
            int size = parcel.dataSize();
            parcel.recycle();
            // Uses >=, so with the default 102400 a parcel of exactly 102400 bytes is reported.
            if (size >= dataSizeThreshold) {
                Logger.warn("IPC.IPCInvokerMonitoringImpl", "dataSize:%d is large than %dByte, task:%s", size, dataSizeThreshold, listener.taskClass);
                StatsBuilder.report(10952L, builder -> reportDataTooLargeAsync(listener, subType, size, builder));
            }
        } catch (Throwable e) {
            reportThrowable(e, "ab_ipcinvoker_data_size_exception_sampling_6110", false);
        }
    }

    private void reportDataTooLargeAsync(InvokeTaskInfo listener, int subType, int size, StatsBuilder builder) {
        fillTaskInfo(builder, "dataTooLarge", listener)
                .put("subType", subType + "")
                .put("isAsyncTask", "1")
                .put("exp", experiment)
                .putLong("dataSize", size)
                .send();
    }

    private void reportDataSize(@NonNull Bundle data, @Nullable Parcelable resultData, @NonNull InvokeTaskInfo listener) {
        try {
            int dataSize, resultDataSize;

            // Request and result are marshalled into separate Parcels so each size is measured
            // alone.
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(data);
            dataSize = parcel.dataSize();
            parcel.recycle();

            parcel = Parcel.obtain();
            parcel.writeParcelable(resultData, 0);
            resultDataSize = parcel.dataSize();
            parcel.recycle();


            // The outer check needs a size strictly above the threshold, which also passes the >=
            // tests below, so subType ends as 4, 8 or 12. With threshold 102400, a request of
            // 150000 and a result of 2000 give subType 4 and set only dataSize. Both sizes over
            // the threshold give 12.
            if (dataSize > dataSizeThreshold || resultDataSize > dataSizeThreshold) {
                // Built with StatsBuilder.create rather than report, so the size fields can be
                // added before fillTaskInfo.
                StatsBuilder sb = StatsBuilder.create(10952L);
                int subType = 0;
                if (dataSize >= dataSizeThreshold) {
                    sb.putLong("dataSize", dataSize);
                    subType |= 4;
                }
                if (resultDataSize >= dataSizeThreshold) {
                    sb.putLong("resultSize", resultDataSize);
                    subType |= 8;
                }
                Logger.warn("IPC.IPCInvokerMonitoringImpl", "calculateDataSize, dataSize:%d or resultData:%d is large than %dByte, task:%s", dataSize, resultDataSize, dataSizeThreshold, listener.taskClass);
                fillTaskInfo(sb, "dataTooLarge", listener)
                        .put("subType", subType + "")
                        .put("isAsyncTask", "0")
                        .put("exp", experiment)
                        .send();
            }
        } catch (Throwable e) {
            reportThrowable(e, "ab_ipcinvoker_data_size_exception_sampling_6110", false);
        }
    }
    ////////////////////////dataSize end
}
