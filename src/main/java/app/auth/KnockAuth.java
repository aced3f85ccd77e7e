/*
 * Runs a login hand-off to an external auth app and returns its outcome to Flutter through one
 * static pending MethodChannel.Result. startKnockLogin checks the installed app's version code and
 * opens an auth deep link. handleResultIntent delivers the callback URI when it comes back, and
 * checkLoginState replies with a failure if the link was opened but no callback arrived. Failures
 * are sent as success values too, so the Dart side always receives a URL starting with
 * LOGIN_SUCCESS_HOST, with error_msg set on failure.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.MethodChannel;

import java.net.URLEncoder;

/**
 * @desc Knock应用授权相关
 */
public class KnockAuth {

    private static final String LOGIN_SUCCESS_HOST = "pddbg://com.melvetor.bg/loginResult"; //登陆结果回调地址

    //启动Knock授权
    public static void startKnockLogin(PackageManager packageManager, Activity activity, MethodChannel.Result result) {
        // A Result still pending from an earlier attempt is answered with a failure and cleared
        // before the new one is stored, so the older caller still gets a reply.
        if (pendingResult != null) {
            replyWithUrl("登录失败，请检查Knock版本，登录状态等");
        }
        pendingResult = result;
        String errorReason = null;
        try {
            final int versionCode = getVersionCode("com.xunmeng.im", packageManager);
            // getVersionCode returns -1 when the package is not installed; any installed version
            // below 1070200 is rejected.
            if (versionCode == -1) {
                errorReason = "暂未安装Knock";
            } else if (versionCode < 1070200) {
                errorReason = "Knock版本过低，请升级版本";
            } else {
                // Each query value is URL-encoded on its own, including the callback URL, whose
                // "://" and "/" would otherwise break the outer query.
                final String url = String.format("knock://com.xunmeng.im/auth?app_id=%s&scope=%s&callback_url=%s&app_name=%s",
                        URLEncoder.encode("YOUR_KNOCK_APP_ID", "utf-8"),
                        URLEncoder.encode("userInfo", "utf-8"), URLEncoder.encode(LOGIN_SUCCESS_HOST, "utf-8"),
                        URLEncoder.encode("仓配供", "utf-8"));
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                activity.startActivity(intent);
                launched = true;
            }
        } catch (Throwable e) {
            Log.e("knock", "go knock", e);
            errorReason = "唤起Knock失败，请稍后重试";
        }

        if (StringUtil.isEmpty(errorReason)) {
            //do nothing
        } else {
            if (pendingResult != null) {
                replyWithUrl(errorReason);
            }
        }
    }

    //处理Knock回调结果
    public static void handleResultIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            if (intent.getData().toString().startsWith(LOGIN_SUCCESS_HOST)) {
                if (pendingResult != null) {
                    final String url = intent.getData().toString();
                    // Kept after the Result is answered, so getLastResultUrl can read it until
                    // clearLastResult empties it.
                    lastResultUrl = url;
                    pendingResult.success(url);
                    loginReceived = true;
                    pendingResult = null;
                }
            }
        }
    }

    //检测登陆状态
    public static void checkLoginState() {
        // Replies with a failure only when the link was opened, no callback arrived and a Result
        // is still waiting; in any other case the flags and pending Result are cleared without a
        // reply.
        if (launched && !loginReceived && pendingResult != null) {
            replyWithUrl("登录失败，请检查Knock版本，登录状态等");
        } else {
            reset();
        }
    }

    private static void reset() {
        launched = false;
        loginReceived = false;
        pendingResult = null;
    }

    /**
     * Callers must check that pendingResult is non-null first; the reply also resets the flags so
     * the next attempt starts clean.
     */
    private static void replyWithUrl(String error) {
        pendingResult.success(LOGIN_SUCCESS_HOST + "?error_msg=" + error);
        reset();
    }

    private static int getVersionCode(String pkgName, PackageManager packageManager) {
        try {
            PackageInfo info = packageManager.getPackageInfo(pkgName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private static boolean launched = false;
    private static boolean loginReceived = false;
    private static MethodChannel.Result pendingResult;

    private static String lastResultUrl = "";

    public static void clearLastResult() {
        lastResultUrl = "";
    }

    public static String getLastResultUrl() {
        return lastResultUrl;
    }

}
