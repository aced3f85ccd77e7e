package app.pmm;

import androidx.annotation.NonNull;

import java.io.File;

import app.config6.AppContext;
import log.Logger;
import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.pmm.jni.CmtReporter;

/**
 * Brings up the native metrics collector once per process: loads its library through the PMM
 * environment's loader, then starts it on its storage directory (files/cmt). The outcome is kept,
 * so a library that could not load is not tried again.
 */
public class PmmInitTask {

    private static final String TAG = "PMM.PmmInitTask";
    private static final String LIB_NAME = "cmt";

    private static class InstanceHolder {
        static final PmmInitTask instance = new PmmInitTask();
    }

    @NonNull
    public static PmmInitTask getInstance() {
        return InstanceHolder.instance;
    }

    private boolean done;
    private boolean success;

    private PmmInitTask() {
    }

    /**
     * True when the collector is up.
     */
    public synchronized boolean initialize() {
        if (done) {
            return success;
        }
        done = true;
        try {
            PMMReporter.getInstance().getSoLoader().loadLibrary(LIB_NAME);
            File dir = new File(AppContext.getContext().getFilesDir(), LIB_NAME);
            CmtReporter.initialize(dir.getAbsolutePath());
            success = true;
        } catch (Throwable e) {
            Logger.w(TAG, "native collector not available: %s", e.toString());
            success = false;
        }
        return success;
    }
}
