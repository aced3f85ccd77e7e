/*
 * Declares the operations AVCommonShell forwards to a registered implementation: flag and key
 * reads and writes, starting a session that returns a PlaybackResult, acquiring a TrackHandle,
 * transforming a path, and releasing resources. TrackHandle and PlaybackResult are empty nested
 * classes used only as return types.
 */
package xmg.mobilebase.media_core_api;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.List;

public interface AVCommon {
    class TrackHandle {
    }

    class PlaybackResult {
    }

    void clearKey(String key);

    int getStatus();

    boolean checkFlag(String key, boolean defaultValue);

    /**
     * May return null. The shell also returns null when no implementation can be created.
     */
    @Nullable
    TrackHandle acquire(String key, int timeout);

    boolean getBoolean(String section, String key, boolean defaultValue);

    void setFlag(String section, String key, boolean enable);

    List<String> listValues(String tag, String key, boolean section);

    String getStringValue(String key, String xee, String def);

    String getUuid();

    PlaybackResult startSession(String playUrl, boolean y, boolean x, long type, int ttl, boolean isEncrypt);

    Context getContext();

    String getSessionInfo();

    void put(String tag, String k, String v);

    boolean isReady();

    String transform(String path);

    void release();
}
