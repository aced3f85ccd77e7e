/*
 * Supplies fallback bodies for the FeatureHost operations, each taking the host as its first
 * argument so it can log through it. Every method except log only writes a line naming itself
 * followed by "use default" via host.log, then returns without doing any feature work. Methods
 * that return a value hand back a neutral result. FeatureHost's openGoldFinger and closeGoldFinger
 * defaults call straight into this class, and an implementation can forward any other method here
 * when it has no real feature behind it.
 */
package flutter.feature;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.activity.ActivityStarter;
import app.yuv.MultiResultOcrAlgorithm;
import app.yuv.SingleResultOcrAlgorithm;

import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import security.SecurityInfo;

public final class FeatureDefaults {

    public static void refreshPayToken(FeatureHost host, SecurityInfo securityInfo, Context context, boolean async) {host.log("refreshPayToken use default");}

    /**
     * Without a real implementation the group id is always -1.
     */
    public static int getSecurityReportGroupId(FeatureHost host) {
        host.log("getSecurityReportGroupId use default");
        return -1;
    }

    /**
     * Reports false, so the security check counts as not enabled.
     */
    public static boolean isSecurityCheck(FeatureHost host) {
        host.log("isSecurityCheck use default");
        return false;
    }

    public static void reportXmgIdNoResult(FeatureHost host) {host.log("reportXmgIdNoResult use default");}

    public static void initScanSdk(FeatureHost host) {host.log("initScanSdk use default");}

    public static void initTmsOcr(FeatureHost host, AssetManager assets, boolean debug) {host.log("initTmsOcr use default");}

    public static void initIdCardOcr(FeatureHost host, Application app) {host.log("initIdCardOcr use default");}

    public static void initGarraDor(FeatureHost host) {host.log("initGarraDor use default");}

    public static void setGarraDorFps(FeatureHost host, int multiFps) {host.log("setGarraDorFps use default");}

    /**
     * Unlike the other defaults, this does not call host.log; it writes straight to Log.error
     * tagged with host.getTag(). A host whose log method forwards here therefore gets error-level
     * lines without calling back into itself.
     */
    public static void log(FeatureHost host, String msg) { Log.error(host.getTag(), msg);}

    public static void stopListenUsbAdb(FeatureHost host){host.log("stopListenUsbAdb use default");}

    public static void startListenUsbAdb(FeatureHost host,Context context,boolean isXmg){host.log("startListenUsbAdb use default");}

    public static void testIdCardOcrPage(FeatureHost host, @NonNull Context context){host.log("testIdCardOcrPage use default");}

    public static void testGarraDorPage(FeatureHost host, @NonNull Context context){host.log("testGarraDorPage use default");}

    public static void openIdCardOcrPage(FeatureHost host,@NonNull ActivityStarter activityStarter, @NonNull MethodCall call, @NonNull MethodChannel.Result result){host.log("openIdCardOcrPage use default");}

    public static void openPicOcrPage(FeatureHost host, @NonNull ActivityStarter activityStarter, @NonNull MethodCall call, @NonNull MethodChannel.Result result){host.log("openPicOcrPage use default");}

    public static void openGarraDorPage(FeatureHost host,@NonNull ActivityStarter activityStarter, @NonNull MethodCall call, @NonNull MethodChannel.Result result){host.log("openGarraDorPage use default");}

    /**
     * No SingleResultOcrAlgorithm is supplied, and zbarCodeType is ignored.
     */
    @Nullable
    public static SingleResultOcrAlgorithm getFeatureZbarFlow(FeatureHost host, List<Integer> zbarCodeType) {host.log("getFeatureZbarFlow use default");return null;}

    /**
     * No MultiResultOcrAlgorithm is supplied.
     */
    @Nullable
    public static MultiResultOcrAlgorithm getFeatureIAlgorithmFlow(FeatureHost host) {host.log("getFeatureIAlgorithmFlow use default");return null;}

    public static void onLocationMock(FeatureHost host, Location location) {host.log("onLocationMock use default");}

    public static void openGoldFinger(FeatureHost host, Context context) {host.log("openGoldFinger use default");}

    public static void closeGoldFinger(FeatureHost host, Context context) {host.log("closeGoldFinger use default");}
}
