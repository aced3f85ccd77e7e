// Stand-in for the iData PDA ROM's com.idata.IDataManager (the ROM's "idata" system service, not served). Only
// an iData ROM hands one out (Context.getSystemService("idata")); elsewhere that is null, so nothing here runs
// there. It keeps the settings by key; with no scan engine no listener is ever called.
package com.idata;

import android.os.Bundle;
import android.os.IScanListener;
import android.os.IScanListener3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IDataManager {
    private final Map<String, Object> settings = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private int[] scanModes = new int[0];

    public synchronized boolean SetBooleanValue(String key, boolean value) {
        settings.put(key, value);
        return true;
    }

    public synchronized boolean GetBooleanValue(String key, boolean defaultValue) {
        Object value = settings.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public synchronized boolean SetIntValue(String key, int value) {
        settings.put(key, value);
        return true;
    }

    public synchronized int GetIntValue(String key, int defaultValue) {
        Object value = settings.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public synchronized boolean SetStringValue(String key, String value) {
        settings.put(key, value);
        return true;
    }

    public synchronized String GetStringValue(String key, String defaultValue) {
        Object value = settings.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public synchronized boolean SetIntArrayValue(String key, int[] value) {
        settings.put(key, value.clone());
        return true;
    }

    /** The setting under key, its int array under "int_array". */
    public synchronized Bundle GetSettingValue(String key, int type) {
        Bundle bundle = new Bundle();
        Object value = settings.get(key);
        if (value instanceof int[]) {
            bundle.putIntArray("int_array", (int[]) value);
        }
        return bundle;
    }

    public synchronized int[] getScanModes() {
        return scanModes.clone();
    }

    public synchronized boolean setScanModes(int[] modes) {
        scanModes = modes.clone();
        return true;
    }

    public byte[] GetLastImage() {
        return null;
    }

    public synchronized void registerScanListener(IScanListener listener) {
        listeners.add(listener);
    }

    public synchronized void registerScanListener3(IScanListener3 listener) {
        listeners.add(listener);
    }

    /** The client package the ROM's scan service sends results to; kept, nothing scans here. */
    public synchronized void registerClientPackage(String packageName) {
        settings.put("client_package", packageName);
    }

    /** With no scan engine no mode can be selected. */
    public synchronized boolean selectScanMode(int mode) {
        return false;
    }

    public synchronized void setSwitchOption(boolean on) {
        settings.put("switch_option", on);
    }
}
