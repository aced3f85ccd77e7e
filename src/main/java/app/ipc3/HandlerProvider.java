package app.ipc3;

import annotation.NonNull;

import app.poster.HandlerPoster;

/**
 * 线程提供器
 *
 */
public interface HandlerProvider {
    @NonNull
    HandlerPoster getMainPoster();

    @NonNull
    HandlerPoster getBackgroundPoster();

    /**
     * Unlike the main and background posters, this one is chosen by process name.
     */
    @NonNull
    Poster getProcessPoster(@NonNull String processName);

    interface Poster {
        boolean post(@NonNull Runnable r);
    }
}
