/*
 * Read-only accessors a host implements to expose process, version, channel, session, user and
 * build details, plus config lookup by key and state flags.
 */
package app.transfer;

public interface AppRuntimeInfo {
    String getProcessName();

    int getPlatformCode();

    String getVersionName();

    int getVersionCode();

    String getChannel();

    String getBgId();

    String getConfigValue(String key);

    boolean isEnabled();

    boolean isForeground();

    boolean isDebug();

    String getSessionId();

    String getUid();

    int getPlatformType();

    String getBuildType();
}
