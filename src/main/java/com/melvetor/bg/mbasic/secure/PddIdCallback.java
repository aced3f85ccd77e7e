package com.melvetor.bg.mbasic.secure;

/**
 * refreshPddId delivers onSuccess or onError on the main thread.
 */
public interface PddIdCallback {
    void onSuccess(String bgid);
    void onError(String msg);
}
