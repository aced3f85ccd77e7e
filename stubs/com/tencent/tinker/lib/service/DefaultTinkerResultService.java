package com.tencent.tinker.lib.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Tinker's DefaultTinkerResultService (Tinker hot patching is not served): receives
 * the PatchResult of an installation (extra RESULT_EXTRA) and hands it to onPatchResult. No patch
 * is installed here, so nothing sends it one.
 */
public class DefaultTinkerResultService extends IntentService {
    public static final String RESULT_EXTRA = "result_extra";

    public DefaultTinkerResultService() {
        super("TinkerResultService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        onPatchResult((PatchResult) intent.getSerializableExtra(RESULT_EXTRA));
    }

    public void onPatchResult(PatchResult result) {
    }

    /**
     * A successful patch takes effect only after the app restarts.
     */
    public boolean checkIfNeedKill(PatchResult result) {
        return result != null && result.isSuccess;
    }
}
