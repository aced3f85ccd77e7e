/*
 * A singleton giving access to a MediaPlayer2 built reflectively from
 * ShellImplRegistry.mediaImplClass on first use. Each accessor creates the implementation if
 * needed and then delegates to it. If creation fails, it returns a quiet fallback (null info,
 * false for isActive and isPlaying). Unlike the other shells, it raises no error report and logs
 * nothing in that case.
 */
package xmg.mobilebase.media_core_api;

import androidx.annotation.Nullable;

import log.Logger;

public class MediaShell {
    private static volatile MediaShell instance;
    private MediaPlayer2 impl;

    private MediaShell() {
    }

    public static MediaShell getInstance() {
        if (instance == null) {
            synchronized (MediaShell.class) {
                if (instance == null) {
                    instance = new MediaShell();
                }
            }
        }
        return instance;
    }

    /**
     * Exceptions from instantiation are logged and yield null. That leaves impl null, so the next
     * accessor call tries again.
     */
    private MediaPlayer2 createImpl() {
        if (ShellImplRegistry.mediaImplClass != null) {
            try {
                return ShellImplRegistry.mediaImplClass.newInstance();
            } catch (Exception e) {
                Logger.e("xmg.logger", "", e);
            }
        }
        return null;
    }

    @Nullable
    public MediaPlayer2.MediaInfo getInfo() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl == null) {
            return null;
        }
        return impl.getInfo();
    }

    public boolean isActive() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl == null) {
            return false;
        }
        return impl.isActive();
    }

    public boolean isPlaying() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl == null) {
            return false;
        }
        return impl.isPlaying();
    }
}
