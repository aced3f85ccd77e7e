/*
 * Looks up an Android system service by name through the application context held by the APM
 * manager, returning null when that context is absent or the lookup throws.
 */
package app.safe;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.apm.common.ApmManager;

public class ServiceLocator {

    @Nullable
    public static Object getSystemService(@NonNull String name) {
        Object object = null;

        Context context = ApmManager.getInstance().getApplication();
        if (context == null) return null;

        try {
            object = context.getSystemService(name);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return object;
    }

}
