/*
 * Callback base whose onError forwards to handleError; subclasses implement onScanResult and
 * handleError.
 */
package com.sunmi.scanner;

/**
 * 扫码结果回调
 */

public abstract class ScanResultCallback extends DataCallback.Stub {
    /**
     * 扫码结果回调中的错误信息
     * @param error
     */
    public abstract void handleError(String error);

    @Override
    public void onError(String error) {
        handleError(error);
    }
}
