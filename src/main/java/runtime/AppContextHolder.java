package runtime;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;

import soloader.SoLibraryLoader;
import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.ai.manager.ResourceHelper;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCallback;
import xmg.mobilebase.almighty.bean.AlmightyDownloadPriority;
import xmg.mobilebase.almighty.bean.AlmightyFailCallback;

/**
 * Gets the inference library "pnn" ready: loads it when it is on disk, else downloads it through
 * the host and loads it then.
 */
public class AppContextHolder {
    private static final String PNN = "pnn";

    public static boolean isSoLoaded(@NonNull Context context) {
        return SoLibraryLoader.getInstance().isSoLoaded(context, PNN);
    }

    /**
     * The callback gets SUCCESS once "pnn" is loaded, else the code of the failed download or
     * load.
     */
    public static void loadSo(boolean high, @Nullable String configParam, @NonNull final AlmightyCallback<AlmightyAiStatus> callback) {
        Context context = AlmightyInstance.getContext();
        if (context == null) {
            callback.callback(new AlmightyAiStatus(AlmightyAiCode.PLUGIN_AI_NOT_START));
            return;
        }
        SoLibraryLoader loader = SoLibraryLoader.getInstance();
        if (loader.exists(context, PNN) && loader.load(PNN)) {
            callback.callback(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
            return;
        }
        ResourceHelper.downloadSoIfMissing(context, PNN, Collections.singletonList(PNN), configParam,
                high ? AlmightyDownloadPriority.HIGH : AlmightyDownloadPriority.LOW, null,
                new AlmightyFailCallback<Integer>() {
                    @Override
                    public void onFail() {
                    }

                    @Override
                    public void callback(@NonNull Integer code) {
                        callback.callback(new AlmightyAiStatus(AlmightyAiCode.valueOf(code)));
                    }
                });
    }
}
