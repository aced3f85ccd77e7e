/*
 * Empty key-event handling, so subclasses only need to implement onResult(String).
 */
package com.brivavio.barcode;

/**
 * 简单版本
 */
public abstract class SimpleBrivavioBarCodeListener implements BrivavioBarCodeListener {

    public void onResult(String result, String detail) {

    }

    @Override
    public void onKeyEvent(int key, int action) {

    }
}
