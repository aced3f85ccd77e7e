/*
 * A do-nothing strategy: it never reports safe mode or asks for xlog upload, always gives
 * ONE_LEVEL, and its init, reset, disableXlogUpload and applyFixes change nothing, so callers keep
 * no persisted state.
 */
package app.safemode;

import android.content.Context;

import com.melvetor.bg.safemode.ResetReason;
import com.melvetor.bg.safemode.SafeModeLevel;

public class EmptySafeMode implements SafeModeStrategy {


    @Override
    public void init(Context context) {

    }

    @Override
    public SafeModeLevel getSafeModeLevel() {
        return SafeModeLevel.ONE_LEVEL;
    }

    @Override
    public boolean shouldUploadXlog() {
        return false;
    }

    @Override
    public boolean isInSafeMode() {
        return false;
    }

    @Override
    public void reset(ResetReason reason) {

    }

    @Override
    public void disableXlogUpload() {

    }

    @Override
    public void applyFixes(Context context) {

    }
}
