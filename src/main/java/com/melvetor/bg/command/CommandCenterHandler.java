package com.melvetor.bg.command;

import android.util.Pair;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import xmg.mobilebase.basiccomponent.titan.push.ITitanPushHandler;
import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;
import xmg.mobilebase.command_center.CommandCenter;
import xmg.mobilebase.command_center.RcProvider;
import xmg.mobilebase.titan_annotations.TitanHandler;
import xmg.mobilebase.titan_annotations.TitanPushProcess;

/**
 * Registered for push biz type 10032. Messages are received on the main process, with a backup
 * process as fallback.
 */
@TitanHandler(biztypes = 10032, pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = true)
public class CommandCenterHandler implements ITitanPushHandler {
    private static final Object initLock = new Object();
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public CommandCenterHandler() {
        initCommandCenter();
    }

    /**
     * Sets the biz ID once per process. The unlocked check skips the lock after init, and the
     * check inside the lock stops two threads both calling setBizId.
     */
    public static void initCommandCenter() {
        if (!initialized.get()) {
            synchronized (initLock) {
                if (!initialized.get()) {
                    CommandCenter.getInstance().setBizId(100020005);
                    initialized.set(true);
                }
            }
        }
    }

    @Override
    public boolean handleMessage(TitanPushMessage message) {
        // A null message counts as handled, so it is dropped rather than passed on.
        if (message == null) {
            return true;
        }
        Pair<Integer, RcProvider.CommandFilter> pair = CommandCenter.getInstance().getProcessorPair();
        // A matching biz type is claimed (returns true) even when no filter is set, so it is never
        // passed on. Other types return false.
        if (pair.first == message.bizType) {
            if (pair.second != null) {
                Log.info("CommandCenter.CommandCenterHandler", "Receive CommandCenter push message. " + message.msgBody);
                pair.second.accept(message.msgBody, message.bizType);
            }
            return true;
        }
        return false;
    }
}
