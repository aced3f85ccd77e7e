package com.tencent.tinker.loader.shareutil;

import android.content.Intent;

/**
 * Stand-in for Tinker's ShareIntentUtil (Tinker hot patching is not served): reads the load result
 * code that the loader application puts into the result intent.
 */
public class ShareIntentUtil {
    public static final String INTENT_RETURN_CODE = "intent_return_code";

    /** A patch was loaded. */
    public static final int LOAD_OK = 0;
    /** No patch is installed; the app runs as shipped. */
    public static final int LOAD_NO_PATCH = -3;

    public static int getIntentReturnCode(Intent intent) {
        if (intent == null) {
            return LOAD_NO_PATCH;
        }
        return intent.getIntExtra(INTENT_RETURN_CODE, LOAD_NO_PATCH);
    }

    public static void setIntentReturnCode(Intent intent, int code) {
        intent.putExtra(INTENT_RETURN_CODE, code);
    }
}
