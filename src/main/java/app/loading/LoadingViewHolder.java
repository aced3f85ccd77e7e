/*
 * Tears down the held delegate. release does nothing when the delegate is null, logs rather than
 * rethrows any Throwable from it, and clears the field either way, so repeat calls are no-ops.
 */
package app.loading;

import com.melvetor.bg.mbasic.logger.Log;

/**
 * 持有 loading 代理，release 时释放并清空它。
 */
public class LoadingViewHolder {
    private LoadingDelegate delegate;

    public void release() {
        if (this.delegate != null) {
            try {
                this.delegate.release();
            } catch (Throwable e) {
                Log.error("LoadingViewHolder", e.getMessage());
            }
            this.delegate = null;
        }
    }
}
