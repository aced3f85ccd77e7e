/*
 * Host-supplied attach and detach hooks, created through PnnManagerShell.createHorizonCompat.
 */
package xmg.mobilebase.media_core_api;

import android.content.Context;

public interface HorizonCompat {
    void attach(Context context, HorizonParams param);
    void detach(Context context, HorizonParams param);

}
