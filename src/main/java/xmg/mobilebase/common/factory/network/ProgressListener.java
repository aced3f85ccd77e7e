/*
 * Callback that receives a progress value and its total during a network call.
 */
package xmg.mobilebase.common.factory.network;

public interface ProgressListener {
    void onProgress(long progress, long total);
}
