package com.brivavio.barcode;

/**
 * 扫码监听回调
 */
public interface BrivavioBarCodeListener {
    /**
     * 扫码结果回调（如果识别成功包括截图、识别码、识别坐标、识别用时）
     *
     * @param result  结果
     */
    void onResult(String result);

    /**
     * 键盘事件回调
     *
     * @param keyCode 键值
     * @param action  动作
     */
    void onKeyEvent(int keyCode, int action);
}
