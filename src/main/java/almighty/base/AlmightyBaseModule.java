/*
 * Gives pluggable modules a common lifecycle: isEnabled decides whether the module is set up,
 * start runs the gated start sequence, and stopModule tears it down. Subclasses fill in hooks such
 * as shouldSetup, canStart, onStart and onStop, while this class keeps the setup and started flags
 * and the last error code and message. A gray key, when a subclass supplies one, both gates start
 * and is watched through a config listener that calls start or stopModule when its value flips.
 * Start and stop stages are reported to the host's reporter only when the current process matched
 * the configured one during setup. setHost must be called before isEnabled or start, since both
 * read from the host.
 */
package almighty.base;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import almighty.gray.BooleanCallback;
import almighty.host.AlmightyHost;
import almighty.lifecycle.AlmightyStartReporter;
import almighty.util.ProcessUtils;
import almighty.util.StackTraceUtils;
import almighty.util.StringUtils;

import cc.suitalk.ipcinvoker.IPCInvokeLogic;

import log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.report.AlmightyReporter;
import xmg.mobilebase.almighty.sdk.AlmightyModule;

/**
 * Lifecycle: isEnabled performs setup, and start needs setup to have succeeded first. isSetup
 * reports the setup flag and isStarted reports the started flag.
 */
public abstract class AlmightyBaseModule implements AlmightyModule {
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean setup = new AtomicBoolean(false);
    /**
     * Built once, so the same listener instance is handed to the config system for this module.
     */
    private final BooleanCallback grayKeyListener = this::onGrayKeyChanged;
    /**
     * Set by isEnabled from isProcessMatched; it only decides whether start and stop stages are
     * reported, not whether the module may start.
     */
    private boolean processAllowed;

    /**
     * 上下文集合
     */
    private AlmightyHost host;

    /**
     * 错误码
     */
    private int errorCode;

    /**
     * 错误信息
     */
    private String errorMessage;


    /**
     * A null or empty gray key counts as open; otherwise the config system's hit test decides,
     * with true passed as its fallback. The default getGrayKey returns null, so modules that do
     * not override it pass this check.
     */
    protected boolean isGrayKeyOpen() {
        String grayKey = getGrayKey();
        if (StringUtils.isEmpty(grayKey)) {
            return true;
        }
        return host.getConfigSystem().isHitTest(grayKey, true);
    }

    /**
     * Skipped when there is no gray key, so onGrayKeyChanged can only fire for modules that supply
     * one.
     */
    private void registerGrayKeyListener() {
        String grayKey = getGrayKey();
        if (StringUtils.isEmpty(grayKey)) {
            return;
        }
        host.getConfigSystem().addListener(grayKey, grayKeyListener);
    }

    /**
     * 当前进程运行如配置的进程一致返回true，否返回false
     */
    private boolean isProcessMatched() {
        Process process = getProcess();
        String currentProcessName;
        // ALL and MAIN both match only the process whose name equals the package name, which is
        // the app's main process; any other setting compares against the process name held by
        // AlmightyInstance.
        if (process == Process.ALL || process == Process.MAIN) {
            String mainProcessName = ProcessUtils.getPackageName(getContext());
            currentProcessName = IPCInvokeLogic.getCurrentProcessName();
            return StringUtils.equals(mainProcessName, currentProcessName);
        }
        String processVodSetUpName = AlmightyInstance.getProcessName();
        currentProcessName = IPCInvokeLogic.getCurrentProcessName();
        return StringUtils.equals(processVodSetUpName, currentProcessName);
    }

    private void reportFailure(AlmightyReporter reporter, int alias) {
        AlmightyStartReporter.reportStartFailed(reporter, alias, getId(), 1,
                AlmightyInstance.getReportExtra(), getErrorCode(), getErrorMessage());
    }


    /**
     * Called by the config system when the gray key changes; true runs the full start sequence,
     * which still needs setup and rechecks the gray key, and false stops a started module.
     */
    protected void onGrayKeyChanged(@NonNull String key, boolean value) {
        Logger.info("Almighty.AlmightyBaseModule", "onGrayKeyValueChange, %s:%b", key, value);
        if (value) {
            start();
        } else {
            stopModule();
        }
    }


    @Override
    public final boolean start() {
        // Taken before the checks, so the reported cost covers the hooks and gates as well as
        // onStart.
        long startTime = SystemClock.elapsedRealtime();
        // Setup is a precondition; a module that isEnabled rejected, or that was never passed
        // through isEnabled, cannot start.
        if (!isSetup()) {
            Logger.info("Almighty.AlmightyBaseModule", "start, %s is not setup", getId());
            return false;
        }
        // Repeated calls report success without re-running any hook or sending reports.
        if (isStarted()) {
            Logger.info("Almighty.AlmightyBaseModule", "start, %s is already start", getId());
            return true;
        }
        // Runs on every attempt that passes the two checks above, even when the gray key or
        // canStart refuse afterwards.
        onBeforeStart();
        AlmightyReporter reporter = getHost().getReporter();
        int alias = getFailureCode();
        boolean processAllowed = isProcessAllowed();
         /*
          第一阶段：各小模块是否允许启动，不允许直接返回false
          包括：自定义条件、灰度校验
          */
        if (processAllowed) {
            // Like every report below, sent only for a module whose process matched at setup.
            AlmightyStartReporter.reportStageOne(reporter, alias);
        }
        if (needsGrayKey() && !isGrayKeyOpen()) {
            Logger.info("Almighty.AlmightyBaseModule", "start, %s gray key not open", getId());
            if (processAllowed) {
                // A gray key refusal records code 1 with no message before the failure report.
                fail(1, null);
                reportFailure(reporter, alias);
            }
            return false;
        }
        if (!canStart()) {
            Logger.info("Almighty.AlmightyBaseModule", "start, %s canStart is false", getId());
            if (processAllowed) {
                // The report carries whatever errorCode and errorMessage currently hold; canStart
                // can set them through fail.
                reportFailure(reporter, alias);
            }
            return false;
        }

         /*
          第二阶段：执行前置准备，以及启动各个子模块
          */
        boolean started;
        try {
            started = onStart();
        } catch (Exception exception) {
            setErrorCode(104);
            setErrorMessage(StackTraceUtils.getStackTraceString(exception));
            started = false;
            Logger.error("Almighty.AlmightyBaseModule", "start, onStart:", exception);
        }
        // 置状态为启动
        setStartState(started);
        // The started flag is already set, so isStarted is true inside onStarted.
        if (started) {
            onStarted();
        }
        Logger.info("Almighty.AlmightyBaseModule", "%s start, isStart:%b", getId(), started);
        if (processAllowed) {
            if (started) {
                AlmightyStartReporter.reportStageTwo(reporter, alias);
                long nowTs = SystemClock.elapsedRealtime();
                // Reports two durations: this start, for example startTime 1000 and nowTs 1250
                // give 250 ms, and the time since AlmightyInstance's recorded start time.
                AlmightyStartReporter.reportStartCostTime(reporter, getId(), 1, nowTs - startTime, nowTs - AlmightyInstance.getStartTime(), AlmightyInstance.getReportExtra());
            } else {
                reportFailure(reporter, alias);
            }
        }
        return started;
    }

    /**
     * onStop runs while isStarted is still true. The flag is cleared afterwards.
     */
    public final void stopModule() {
        // Stopping a module that is not started does nothing and sends no report.
        if (!isStarted()) {
            Logger.info("Almighty.AlmightyBaseModule", "stop, %s is not start", getId());
            return;
        }
        // 停止业务具体操作。
        onStop();
        setStartState(false);
        Logger.info("Almighty.AlmightyBaseModule", "stop, %s", getId());
        if (isProcessAllowed()) {
            int alias = getFailureCode();
            AlmightyStartReporter.reportStageThree(getHost().getReporter(), alias);
        }
    }

    /**
     * 设置错误码和错误信息
     */
    protected void fail(int code, @Nullable String message) {
        setErrorCode(code);
        setErrorMessage(message);
    }

    /**
     * 设置错误码
     */
    protected void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 设置异常信息
     */
    protected void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public final void setSetupState(boolean setupState) {
        setup.set(setupState);
    }

    public final void setStartState(boolean state) {
        started.set(state);
    }

    protected boolean isProcessAllowed() {
        return processAllowed;
    }

    @Override
    public final boolean isEnabled() {
        // Once setup has succeeded, later calls return true without re-running shouldSetup,
        // onSetup or the listener registration.
        if (isSetup()) {
            Logger.info("Almighty.AlmightyBaseModule", "setup, %s is already setup", getId());
            return true;
        }
        // Needs the host to be set, since the process check reads the context from it.
        processAllowed = isProcessMatched();
        boolean setupCondition = shouldSetup();
        // The flag is set before onSetup runs, so isSetup is already true inside it.
        setSetupState(setupCondition);
        Logger.info("Almighty.AlmightyBaseModule", "%s setup:%b", getId(), setupCondition);
        // When shouldSetup refuses, the flag stays false, so a later call evaluates the process
        // match and shouldSetup again.
        if (setupCondition) {
            registerGrayKeyListener();
            onSetup();
        }
        return setupCondition;
    }

    @Override
    public final boolean isSetup() {
        return setup.get();
    }

    @Override
    public final boolean isStarted() {
        return started.get();

    }


    protected void onSetup() {
    }

    protected void onBeforeStart() {
    }

    /**
     * 校验子模块是否允许启动
     */
    protected boolean canStart() {
        return true;
    }

    /**
     * 启动子模块，返回是否启动成功
     */
    protected abstract boolean onStart();
    /**
     * 模块停止时调用
     */
    protected void onStop() {
    }

    protected void onStarted() {
    }

    /**
     * Returning false skips the gray key check in start, though the listener is still registered
     * if getGrayKey returns a key.
     */
    protected boolean needsGrayKey() {
        return true;
    }

    /**
     * 上下文信息
     */
    @NonNull
    public final AlmightyHost getHost() {
        return host;
    }
    /**
     * Must be called before isEnabled, start or getContext; the field is null until then.
     */
    public final void setHost(@NonNull AlmightyHost host) {
        this.host = host;
    }

    @NonNull
    protected final Context getContext() {
        return getHost().getContext();
    }

    /**
     * 获取错误码
     */
    protected int getErrorCode() {
        return errorCode;
    }

    /**
     * 获取异常信息
     */
    @Nullable
    protected String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 获取子模块配置的灰度key
     */
    @Nullable
    protected String getGrayKey() {
        return null;
    }

    /**
     * 启动上报时会用到
     */
    protected int getFailureCode() {
        // Passed as the alias to every start and stop report; modules that do not override it
        // report under 0.
        return 0;
    }

    /**
     * 是否允许setup
     */
    protected boolean shouldSetup() {
        // Returning false leaves the setup flag false, so start refuses the module.
        return true;
    }
}
