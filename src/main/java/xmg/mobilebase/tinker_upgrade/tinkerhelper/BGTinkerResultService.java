/*
 * Receives the outcome of a Tinker patch run, uploads whether it succeeded, and finishes the
 * upgrade once the upload returns, whether the upload itself worked or not. Finishing kills the
 * patch service process. For a successful patch only, it also deletes the raw patch file and
 * records success, the need-kill flag and status 3 in TinkerManager. A null result is logged, and
 * nothing is uploaded or finished.
 */
package xmg.mobilebase.tinker_upgrade.tinkerhelper;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;
import java.io.IOException;

import app.tinker.TinkerManager;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.tinker_upgrade.UpgradeManager;

public class BGTinkerResultService extends DefaultTinkerResultService {

    private static final String TAG = "Upgrade.BGTinkerResultService";

    @Override
    public void onPatchResult(final PatchResult result) {
        if (result == null) {
            TinkerLog.e(TAG, "BGTinkerResultService received null result!!!!");
            return;
        }
        TinkerLog.i(TAG, "BGTinkerResultService receive result: %s", result.toString());

        UpgradeManager.getInstance(getApplicationContext())
                .uploadPatchResult(result.isSuccess, new QuickCall.ResponseCallback<Void>() {
                    @Override
                    public void onResponse(QuickHttpResult<Void> response) {
                        TinkerLog.i(TAG, "patch install status upload success");
                        // Both callbacks call finishUpgrade, so local cleanup does not depend on
                        // the upload reaching the server.
                        finishUpgrade(result);
                    }

                    @Override
                    public void onFailure(IOException e) {
                        TinkerLog.i(TAG, "patch install status upload fail");
                        finishUpgrade(result);

                    }
                }, null);
    }


    private void finishUpgrade(PatchResult result) {
        try {
            // A failure to kill the patch process is only logged, and the rest of the finishing
            // steps still run.
            TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        } catch (Exception e) {
            TinkerLog.i(TAG, e.getMessage());
        }

        if (result.isSuccess) {
            File rawPatchFile = new File(result.rawPatchFilePath);

            // The raw patch is removed only after a successful patch, so a failed patch keeps its
            // file.
            if (rawPatchFile.exists()) {
                TinkerLog.i(TAG, "save delete raw patch file");
                SharePatchFileUtil.safeDeleteFile(rawPatchFile);
            }
            TinkerManager.getInstance().setPatchSuccess(result.isSuccess);
            // checkIfNeedKill is inherited from DefaultTinkerResultService, and its answer is
            // stored in TinkerManager alongside the success flag.
            final boolean needKill = checkIfNeedKill(result);
            TinkerManager.getInstance().setNeedKill(needKill);

            TinkerManager.getInstance().setStatus(3);
        }
    }
}
