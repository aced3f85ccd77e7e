package upgrade;

import android.content.Intent;
import android.util.Log;

import com.tencent.tinker.lib.reporter.PatchReporter;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.util.List;

/**
 * Forwards only the final patch result; every other patch callback does nothing.
 */
public class UpgradePatchReporter implements PatchReporter {

    private final UpgradeListener listener;

    public UpgradePatchReporter(UpgradeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPatchResult(File file, boolean success, long cost) {
        Log.i("AppUpgradeApiImpl", "onPatchResult");
        if (listener == null) return;
        // Uses the same getMD5 as UpgradePatchListener, so received and result events for the same
        // file can be matched by MD5.
        String md5 = SharePatchFileUtil.getMD5(file);
        listener.onPatchResult(md5, success, cost);
    }

    @Override
    public void onPatchPackageCheckFail(File file, int errorCode) {
    }

    @Override
    public void onPatchVersionCheckFail(File file, SharePatchInfo info, String patchMd5) {
    }

    @Override
    public void onPatchTypeExtractFail(File file, File outputFile, String name, int typeFlag) {
    }

    @Override
    public void onPatchInfoCorrupted(File patchInfoFile, String oldVersion, String newVersion) {
    }

    @Override
    public void onPatchServiceStart(Intent intent) {
    }

    @Override
    public void onPatchDexOptFail(File file, List<File> dexFiles, Throwable e) {
    }

    @Override
    public void onPatchException(File patchFile, Throwable e) {
    }

}
