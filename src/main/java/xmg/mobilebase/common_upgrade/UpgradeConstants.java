package xmg.mobilebase.common_upgrade;

import androidx.annotation.NonNull;

/**
 * Defaults of the upgrade settings. The upgrade picture has no built-in default: without the
 * "upgrade.upgrade_picture" config no picture is downloaded.
 */
public final class UpgradeConstants {
    private UpgradeConstants() {
    }

    @NonNull
    public static String getDefaultPictureUrl() {
        return "";
    }

    @NonNull
    public static String getDefaultPictureMd5() {
        return "";
    }
}
