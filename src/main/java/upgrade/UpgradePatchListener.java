package upgrade;

import android.content.Context;
import android.util.Log;

import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;

public class UpgradePatchListener extends DefaultPatchListener {

    private UpgradeListener listener;

    public UpgradePatchListener(Context context, UpgradeListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * The MD5 is reported only for an existing file. The superclass result is returned unchanged,
     * so reporting never affects whether the patch is accepted.
     */
    @Override
    public int onPatchReceived(String path) {
        Log.i("AppUpgradeApiImpl", "onPatchReceived");

        File file = new File(path);
        if (listener != null && file.exists()) {
            String md5 = SharePatchFileUtil.getMD5(file);
            listener.onPatchReceived(md5);
        }
        return super.onPatchReceived(path);
    }
}
