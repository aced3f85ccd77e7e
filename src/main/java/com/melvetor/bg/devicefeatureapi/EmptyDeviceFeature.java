/*
 * The fallback FeatureHost that DeviceFeatureManager uses when its implementation class is null or
 * cannot be instantiated. getTag is the only method that returns its own value. Every other method
 * forwards to the FeatureDefaults method of the same name, passing this instance first and then
 * its own arguments in order. So the behaviour and return values of this host are decided by
 * FeatureDefaults, and changing them means changing that class rather than this one.
 */
package com.melvetor.bg.devicefeatureapi;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;

import app.yuv.MultiResultOcrAlgorithm;

import app.yuv.SingleResultOcrAlgorithm;

import app.activity.ActivityStarter;

import security.SecurityInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import flutter.feature.FeatureDefaults;
import flutter.feature.FeatureHost;

public class EmptyDeviceFeature implements FeatureHost {

	@Override
	public String getTag() {
		// A fixed tag that identifies this fallback host.
		return "EmptyDeviceFeature";
	}

    @Override
    public MultiResultOcrAlgorithm getFeatureIAlgorithmFlow() {
        // The algorithm object returned here is whatever FeatureDefaults returns for this host.
        return FeatureDefaults.getFeatureIAlgorithmFlow(this);
    }

    @Override
    public void initIdCardOcr(Application context) {
        FeatureDefaults.initIdCardOcr(this, context);
    }

    @Override
    public void testIdCardOcrPage(Context context) {
        FeatureDefaults.testIdCardOcrPage(this, context);
    }

    @Override
    public void initGarraDor() {
        FeatureDefaults.initGarraDor(this);
    }

    @Override
    public void testGarraDorPage(Context context) {
        FeatureDefaults.testGarraDorPage(this, context);
    }

    @Override
    public void setGarraDorFps(int fps) {
        FeatureDefaults.setGarraDorFps(this, fps);
    }

    /**
     * The raw List of formats is passed on unchanged.
     */
    @Override
    public SingleResultOcrAlgorithm getFeatureZbarFlow(List formats) {
        return FeatureDefaults.getFeatureZbarFlow(this, formats);
    }

    @Override
    public void initTmsOcr(AssetManager assetManager, boolean loadLib) {
        FeatureDefaults.initTmsOcr(this, assetManager, loadLib);
    }

    @Override
    public void initScanSdk() {
        FeatureDefaults.initScanSdk(this);
    }

    /**
     * The Flutter MethodCall and its Result are handed over as is. Whether and how the result is
     * answered depends on FeatureDefaults.
     */
    @Override
    public void openPicOcrPage(ActivityStarter activityStarter, MethodCall call, MethodChannel.Result result) {
        FeatureDefaults.openPicOcrPage(this, activityStarter, call, result);
    }

    @Override
    public void openIdCardOcrPage(ActivityStarter activityStarter, MethodCall call, MethodChannel.Result result) {
        FeatureDefaults.openIdCardOcrPage(this, activityStarter, call, result);
    }

    @Override
    public void openGarraDorPage(ActivityStarter activityStarter, MethodCall call, MethodChannel.Result result) {
        FeatureDefaults.openGarraDorPage(this, activityStarter, call, result);
    }

    @Override
    public void reportXmgIdNoResult() {
        FeatureDefaults.reportXmgIdNoResult(this);
    }

    @Override
    public boolean isSecurityCheck() {
        // The boolean comes straight from FeatureDefaults. This host applies no check of its own.
        return FeatureDefaults.isSecurityCheck(this);
    }

    @Override
    public int getSecurityReportGroupId() {
        return FeatureDefaults.getSecurityReportGroupId(this);
    }

    @Override
    public void onLocationMock(Location location) {
        FeatureDefaults.onLocationMock(this, location);
    }

    /**
     * The security info, context and threading flag are forwarded in the same order they are
     * received.
     */
    @Override
    public void refreshPayToken(SecurityInfo price, Context context, boolean needThread) {
        FeatureDefaults.refreshPayToken(this, price, context, needThread);
    }

    @Override
    public void log(String message) {
        FeatureDefaults.log(this, message);
    }

    @Override
    public void startListenUsbAdb(Context context, boolean needThread) {
        // The needThread flag is passed through unchanged; this host starts no thread itself.
        FeatureDefaults.startListenUsbAdb(this, context, needThread);
    }

    @Override
    public void stopListenUsbAdb() {
        // Stopping takes no arguments beyond this host, which FeatureDefaults receives as usual.
        FeatureDefaults.stopListenUsbAdb(this);
    }
}
