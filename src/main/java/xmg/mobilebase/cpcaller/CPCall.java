/*
 * Builds calls that run a named target class in another process and return its result, either
 * synchronously or through a callback. CPCall holds the settings for one call: the process name,
 * the strategy for a remote process that is not running, a timeout and listeners. syncCall or
 * asyncCall wrap it in a builder whose invoke decides which process to use, falls back to a
 * default result when it cannot proceed, and sends the target class name and input through
 * RemoteCaller.
 */
package xmg.mobilebase.cpcaller;

import android.content.ServiceConnection;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;
import listener.ErrorListener;

public final class CPCall {
    /**
     * Chooses what invoke does when the target process is not alive; the int code is kept
     * alongside each constant.
     */
    public enum ExecCallStrategy {

        /**
         * 执行 Remote 语义，不检查远端进程是否存活。
         */
        REMOTE_AND_LAUNCH_PROCESS(0),

        /**
         * 执行 Remote 语义；远端进程未存活时在当前进程执行。
         */
        REMOTE_OR_CURRENT_PROCESS(1),
        /**
         * 执行 Remote 语义；远端进程未存活时直接失败，若设置了默认结果则返回默认结果。
         */
        REMOTE_AND_NOT_LAUNCH_PROCESS(2),
        ;

        int strategy;

        ExecCallStrategy(int strategy) {
            this.strategy = strategy;
        }
    }

    private CPCall() {

    }

    private ServiceConnection connection;
    /**
     * By default a dead remote process is not started, and the call falls back to its default
     * result.
     */
    private ExecCallStrategy strategy = ExecCallStrategy.REMOTE_AND_NOT_LAUNCH_PROCESS;
    private String process;
    /**
     * Passed only to asynchronous calls, as the error listener of the action.
     */
    private ErrorListener extra;
    private long timeoutMillis;
    /**
     * When false, timeoutMillis is not given to the action.
     */
    private boolean useTimeout;

    /**
     * The only way to build a CPCall; every other setting starts at its default.
     */
    @NonNull
    public static CPCall create (@NonNull String process) {
        CPCall call = new CPCall();
        call.process = process;
        return call;
    }

    @NonNull
    public CPCall launchProcess () {
        // Skips the liveness check in invoke, so the call goes to the named process even when it
        // is not running.
        this.strategy = ExecCallStrategy.REMOTE_AND_LAUNCH_PROCESS;
        return this;
    }

    @NonNull
    public <Input, Result> SyncCall<Input, Result> syncCall (Class<? extends SyncCallTarget<Input, Result>> call) {
        // The unchecked cast only narrows the wildcard so SyncCall can store the class; the target
        // class itself is not checked here.
        return new SyncCall<>(this, (Class<SyncCallTarget<Input, Result>>) call);
    }

    @NonNull
    public <Input, Result> AsyncCall<Input, Result> asyncCall (Class<? extends AsyncCallTarget<Input, Result>> call) {
        return new AsyncCall<>(this, (Class<AsyncCallTarget<Input, Result>>) call);
    }


    public static final class SyncCall<Input, Result> {
        private CPCall call;
        private Class<SyncCallTarget<Input, Result>> callClass;

        private Input input;
        /**
         * Doubles as the default result. It is what invoke returns on every early exit, and it is
         * handed to the action only when hasDefault is true.
         */
        private Result result;
        private boolean hasDefault;

        SyncCall(@NonNull CPCall call, @NonNull Class<SyncCallTarget<Input, Result>> callClass) {
            this.call = call;
            this.callClass = callClass;
        }

        public SyncCall<Input, Result> setInput (@Nullable Input input) {
            this.input = input;
            return this;
        }

        /**
         * Blocks until RemoteCaller returns, after checking the call settings, the target class
         * and the process name in that order.
         */
        public Result invoke () {
            ThreadGuard.check();

            if (call == null) {
                Logger.e("CPCall.Sync", "invoke failed, call is null");
                return result;
            }

            if (callClass ==null) {
                Logger.e("CPCall.Sync", "invoke failed, call class is null");
                return result;
            }

            String process = call.process;

            if (TextUtils.isEmpty(process)) {
                Logger.e("CPCall.Sync", "invoke failed, process is empty");
                return result;
            }

            // The liveness check runs only for the two strategies that must not start the process.
            // REMOTE_AND_NOT_LAUNCH_PROCESS returns the default, and REMOTE_OR_CURRENT_PROCESS
            // reroutes the call to this process.
            if (call.strategy != ExecCallStrategy.REMOTE_AND_LAUNCH_PROCESS) {
                boolean remoteOn = ProcessUtils.isProcessAlive(ProcessUtils.getContext(), process);
                // 判断远程进程是否还存活，如果不存活，按照策略再处理
                if (!remoteOn) {
                    Logger.w("CPCall.Sync",
                            "remote process not alive, processStrategy is %s, hasDefaultResult: %b",
                            call.strategy, hasDefault);
                    if (call.strategy == ExecCallStrategy.REMOTE_AND_NOT_LAUNCH_PROCESS) {  // 如果不需要远程进程则直接返回默认结果。
                        return result;
                    } else if (call.strategy == ExecCallStrategy.REMOTE_OR_CURRENT_PROCESS) {
                        process = ProcessUtils.getCurrentProcessName();
                    }
                }
            }

            // The action carries the target class, the optional wrapped default and the optional
            // timeout to RemoteCaller.
            CallAction action = new CallAction<>(callClass);
            if (hasDefault) {
                action.setDefaultResult(new WrapperParcelable(null, result));
            }
            if (call.useTimeout) {
                action.setTimeout(call.timeoutMillis);
            }

            // The wrapper pairs the target's class name with the input, and SyncCallHandler is the
            // class given to RemoteCaller to run it.
            WrapperParcelable resultParcelable = (WrapperParcelable) RemoteCaller
                    .callSync(process, new WrapperParcelable(callClass.getName(), input), SyncCallHandler.class, action);
            if (resultParcelable == null) {
                Logger.e("CPCall.Sync", "sync invoke error, wrapper parcelable data is null!");
                // A null reply yields the default only when one was set; otherwise it yields null.
                return hasDefault ? result : null;
            }
            // The unchecked cast assumes the target produced a value of type Result.
            return (Result) resultParcelable.getValue();
        }
    }

    public static final class AsyncCall<Input, Result>{
        private CPCall call;
        private Class<AsyncCallTarget<Input, Result>> callClass;

        private Input input;
        private Result result;
        private Callback2<Result> callback;
        private boolean hasDefault;

        AsyncCall(@NonNull CPCall call, @NonNull Class<AsyncCallTarget<Input, Result>> callClass) {
            this.call = call;
            this.callClass = callClass;
        }

        public AsyncCall<Input, Result> setCallback (@Nullable Callback2<Result> callback) {
            return setCallbackOn(false, callback);
        }

        /**
         * With onUIThread true and a non-null callback, the callback is wrapped so each result is
         * handed to TaskExecutor.post with true rather than delivered straight away. A null
         * callback is stored as null either way.
         */
        public AsyncCall<Input, Result> setCallbackOn (boolean onUIThread, @Nullable Callback2<Result> callback) {
            if (!onUIThread || callback ==null) {
                this.callback = callback;
            } else {
                this.callback = o -> executor.TaskExecutor.post(true, () -> callback.onResult(o));
            }
            return this;
        }

        public AsyncCall<Input, Result> setInput (@Nullable Input input) {
            this.input = input;
            return this;
        }

        /**
         * Returns true when the call was dispatched or the default was delivered to the callback,
         * and false when it stopped early without doing so; true does not mean the remote call
         * succeeded.
         */
        public boolean invoke () {
            ThreadGuard.check();
            if (call == null) {
                // Every early exit follows the same rule: with a callback and a default, the
                // default is delivered at once and counts as handled.
                if (callback != null && hasDefault) {
                    callback.onResult(result);
                    return true;
                }
                Logger.e("CPCall.Async", "invoke failed, call is null");
                return false;
            }

            if (callClass ==null) {
                if (callback != null && hasDefault) {
                    callback.onResult(result);
                    return true;
                }
                Logger.e("CPCall.Async", "invoke failed, call class is null");
                return false;
            }

            String process = call.process;

            if (TextUtils.isEmpty(process)) {
                if (callback != null && hasDefault) {
                    callback.onResult(result);
                    return true;
                }
                Logger.e("CPCall.Async", "invoke failed, process is empty");
                return false;
            }

            if (call.strategy != ExecCallStrategy.REMOTE_AND_LAUNCH_PROCESS) {
                boolean remoteOn = ProcessUtils.isProcessAlive(ProcessUtils.getContext(), process);
                // 判断远程进程是否还存活，如果不存活，按照策略再处理
                if (!remoteOn) {
                    Logger.w("CPCall.Async",
                            "remote process not alive, processStrategy is %s, hasDefaultResult: %b",
                            call.strategy, hasDefault);
                    // A dead process under this strategy ends the call here, with the same default
                    // rule as the other early exits.
                    if (call.strategy == ExecCallStrategy.REMOTE_AND_NOT_LAUNCH_PROCESS) {  // 如果不需要远程进程则直接返回默认结果。
                        if (callback != null && hasDefault) {
                            callback.onResult(result);
                            return true;
                        }
                        return false;
                    } else if (call.strategy == ExecCallStrategy.REMOTE_OR_CURRENT_PROCESS) {
                        process = ProcessUtils.getCurrentProcessName();
                    }
                }
            }

            CallAction action = new CallAction<>(callClass);
            if (hasDefault) {
                action.setDefaultResult(new WrapperParcelable(null, result));
            }
            if (call.useTimeout) {
                action.setTimeout(call.timeoutMillis);
            }
            // Unlike the synchronous path, the service connection and error listener are passed
            // through to the action.
            action.setServiceConnection(call.connection);
            action.setErrorListener(call.extra);
            RemoteCaller.callAsync(process, new WrapperParcelable(callClass.getName(), input),
                    AsyncCallHandler.class, data -> {
                        if (callback != null) {
                            Object value = null;
                            if (data == null) {
                                Logger.e("CPCall.Async", "async invoke callback error, wrapper parcelable data is null!");
                                value = hasDefault ? result : null;
                            } else {
                                value = data.getValue();
                            }
                            callback.onResult((Result) value);
                        }
                    }, action);
            // Reports only that the request was handed to RemoteCaller; the outcome arrives later
            // through the callback.
            return true;
        }
    }
}
