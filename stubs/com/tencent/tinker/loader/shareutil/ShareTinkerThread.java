package com.tencent.tinker.loader.shareutil;

/**
 * Stand-in for Tinker's ShareTinkerThread (Tinker hot patching is not served): runs Tinker's
 * background work on the implementation set by the app, else on a new thread.
 */
public class ShareTinkerThread {

    public interface TinkerThreadImp {
        void run(Runnable runnable);

        void run(Runnable runnable, int delayMillis);
    }

    private static volatile TinkerThreadImp imp;

    public static void setTinkerThreadImp(TinkerThreadImp threadImp) {
        imp = threadImp;
    }

    public static void run(Runnable runnable) {
        TinkerThreadImp current = imp;
        if (current != null) {
            current.run(runnable);
        } else {
            new Thread(runnable, "tinker").start();
        }
    }
}
