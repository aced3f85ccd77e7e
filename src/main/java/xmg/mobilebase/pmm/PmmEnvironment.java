package xmg.mobilebase.pmm;

import androidx.annotation.NonNull;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

import app.pmm.NativeLibLoader;

/**
 * Environment values that PMM reporting reads from the host app. Getters marked NonNull must not
 * return null; uid, session id and pid may be null.
 */
public interface PmmEnvironment {

    @NonNull
    String getChannel();

    @NonNull
    String getAppVersion();

    @NonNull
    String getSdkVersion();

    @NonNull
    String getPlatform();

    boolean isDebug();

    void addTags(@NonNull Map<String, String> extras);

    void addStringFields(@NonNull Map<String, String> extras);

    void addLongFields(@NonNull Map<String, String> extras);

    void addFloatFields(@NonNull Map<String, String> extras);

    void addExtraFields(@NonNull Map<String, String> extras);

    @Nullable
    String getUid();

    @Nullable
    String getSessionId();

    @Nullable
    String getPid();

    @NonNull
    String getBizSide();

    boolean isLowEndDevice();

    boolean isMainProcess();

    boolean isForeground();

    NativeLibLoader getSoLoader();
}
