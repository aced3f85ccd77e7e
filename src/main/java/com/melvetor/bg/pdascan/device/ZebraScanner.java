/*
 * Sets up the device's DataWedge service so scans arrive as broadcast intents, then turns those
 * intents into a ScanResult. init sends a single configuration broadcast that creates a profile
 * named "cpg_scan" with intent output. onActivityResume switches the service back to that profile.
 * The class keeps no fields; the only shared state is the external profile, tied to both methods
 * by its literal name. onScanCompleted copies the decoded text and label type from the intent.
 * Image handling, receiver creation and scan modes are passed to ScanHelper.
 */
package com.melvetor.bg.pdascan.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvetor.bg.base.util.BuildInfoProvider;
import com.melvetor.bg.base.util.IntentUtils;
import com.melvetor.bg.pdascan.ScanResult;
import com.brivavio.barcode.bean.BarcodeBean;

import java.io.File;

public class ZebraScanner implements IScan<Intent> {

    public ZebraScanner() {
    }
    @Override
    public void init(Context context) {
        // Create the DataWedge profile that delivers scans by intent
        Bundle profileConfig = new Bundle();
        Bundle pluginConfig = new Bundle();
        Bundle intentParams = new Bundle();
        // String values are used for these flags, matching the string form the rest of the bundle
        // uses.
        intentParams.putString("intent_output_enabled", "true");
        // Every decoded scan is emitted with this action, so whatever receives scans must match
        // it.
        intentParams.putString("intent_action", "android.intent.ACTION_DECODE_DATA");
        intentParams.putInt("intent_delivery", 2);
        pluginConfig.putString("PLUGIN_NAME", "INTENT");
        // With "false" the profile's other plugin settings are kept and only the intent output
        // parameters are applied.
        pluginConfig.putString("RESET_CONFIG", "false");
        pluginConfig.putBundle("PARAM_LIST", intentParams);
        profileConfig.putBundle("PLUGIN_CONFIG", pluginConfig);
        profileConfig.putString("PROFILE_NAME", "cpg_scan");
        profileConfig.putString("PROFILE_ENABLED", "true");
        // Creates the profile when absent, so calling init again on a device that already has it
        // needs no separate create step.
        profileConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig);
        // Asks the service for a result of this command, tagged with the identifier below.
        i.putExtra("SEND_RESULT", "LAST_RESULT");
        i.putExtra("COMMAND_IDENTIFIER", "INTENT_API");
        context.sendBroadcast(i);
    }

    /**
     * Extra key holding the decoded barcode text.
     */
    static final String EXTRA_DATA_STRING = "com.symbol.datawedge.data_string";

    /**
     * Extra key holding the symbology name, stored as the result's format type.
     */
    static final String EXTRA_LABEL_TYPE = "com.symbol.datawedge.label_type";

    @Override
    public void onScanCompleted(Intent intent, ScanResult result) {
        result.success = true;
        BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
        barcodeDetailsBean.code = IntentUtils.getStringExtra(intent, EXTRA_DATA_STRING);
        result.formatType = IntentUtils.getStringExtra(intent, EXTRA_LABEL_TYPE);
        result.result = barcodeDetailsBean;
        result.code = barcodeDetailsBean.code;
    }

    @Override
    public void enableScan(boolean enable) {

    }

    @Override
    public void scanWithImage(String imgFile) {
        ScanHelper.scanWithImage(this, imgFile);
    }

    @Override
    public void onActivityPause(Activity activity) {

    }

    @Override
    public void onActivityResume(Activity activity) {
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        // Must match the PROFILE_NAME set in init; renaming only one of them makes this switch
        // target a profile that was never created.
        i.putExtra("com.symbol.datawedge.api.SWITCH_TO_PROFILE", "cpg_scan");
        activity.sendBroadcast(i);
    }

    @Override
    public void setScanMode(IScan.ScanMode mode) {
        ScanHelper.setScanMode(this, mode);
    }

    @Override
    public void updateSaveImgType() {
        ScanHelper.updateSaveImgType(this);
    }

    @Override
    public void release() {

    }

    @Override
    public void prepare() {
        ScanHelper.prepare(this);
    }

    @Override
    public File getSaveDir() {
        return ScanHelper.getSaveDir(this);
    }

    @Override
    public BroadcastReceiver getScanReceiver() {
        return ScanHelper.createReceiver(this);
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean needsImageFile() {
        return ScanHelper.needsImageFile(this);
    }

    @Override
    public boolean isSupported() {
        // Support is decided from the device build alone.
        return BuildInfoProvider.isZebra();
    }

    @Override
    public String name() {
        return "Zebra";
    }
}
