/*
 * Declares the hooks through which shared code reaches the optional operations named here
 * (security reporting, scanner and OCR setup, USB ADB listening, location-mock handling and
 * Flutter page launches), leaving each to an implementing class. Only openGoldFinger and
 * closeGoldFinger have default bodies, which pass this host to FeatureDefaults so the call is just
 * logged.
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

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import security.SecurityInfo;

public interface FeatureHost {

    void refreshPayToken(SecurityInfo securityInfo, Context context, boolean async);

    /**
     * Tag that FeatureDefaults.log uses when writing messages for this host.
     */
    String getTag();

    int getSecurityReportGroupId();

    boolean isSecurityCheck();

    void reportXmgIdNoResult();

    void initScanSdk();

    void initTmsOcr(AssetManager assets, boolean debug);

    void initIdCardOcr(Application app);

    void initGarraDor();

    void setGarraDorFps(int multiFps);

    /**
     * Every FeatureDefaults method other than log reports through here.
     */
    void log(String msg);

    void startListenUsbAdb(Context context,boolean isXmg);

    void stopListenUsbAdb();

    void testIdCardOcrPage(@NonNull Context context);

    void testGarraDorPage(@NonNull Context context);

    void openIdCardOcrPage(@NonNull ActivityStarter activityStarter, @NonNull MethodCall call, @NonNull MethodChannel.Result result);

    void openPicOcrPage(@NonNull ActivityStarter activityStarter, @NonNull MethodCall call, @NonNull MethodChannel.Result result);

    void openGarraDorPage(@NonNull ActivityStarter activityStarter, @NonNull MethodCall call, @NonNull MethodChannel.Result result);

    @Nullable
    SingleResultOcrAlgorithm getFeatureZbarFlow(List<Integer> zbarCodeType);

    @Nullable
    MultiResultOcrAlgorithm getFeatureIAlgorithmFlow();

    void onLocationMock(Location location);

    /**
     * Implementers may override this; the default only logs via FeatureDefaults.
     */
    default void openGoldFinger(Context context) {
        FeatureDefaults.openGoldFinger(this, context);
    }

    default void closeGoldFinger(Context context) {
        FeatureDefaults.closeGoldFinger(this, context);
    }
}
