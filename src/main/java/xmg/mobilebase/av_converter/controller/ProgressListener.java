/*
 * Single-method callback; the transcoder route reports progress multiplied by 100.
 */
package xmg.mobilebase.av_converter.controller;

public interface ProgressListener {
    void onProgress(float percentage);
}
