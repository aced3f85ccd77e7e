package upgrade;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import java.io.File;
import java.util.Map;

public interface UpgradeApi {
    Pair<String, String> getPatchIdentity();

    Integer getPatchFlag();

    /**
     * Upgrade status and patch status are set separately, each keyed by an applyId.
     */
    void setUpgradeStatus(int applyId, int status);

    void setPatchStatus(int applyId, int status);

    boolean isUpgradeEnabled();

    String getVersionName();

    Map<String, Object> getExtraParams();

    String getConfigValue(String key);

    void installPatch(Context context, Intent intent, String patchType, File patchFile, boolean immediate);
}
