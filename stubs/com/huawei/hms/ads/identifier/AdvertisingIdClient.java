// Stand-in for Huawei's ads identifier SDK (com.huawei.hms.ads.identifier, not on Maven Central).
// The SDK reads the advertising id (OAID) from the HMS Core service on the device; where that
// service is absent it throws an IOException, and so does this stand-in: it finds no such service
// here, and reads no id of its own.
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.IOException;

public class AdvertisingIdClient {

    private static final String SERVICE_ACTION = "com.uodis.opendevice.OPENIDS_SERVICE";
    private static final String SERVICE_PACKAGE = "com.huawei.hwid";

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        if (packageManager == null || packageManager.resolveService(intent, 0) == null) {
            throw new IOException("Service not available: HMS Core is not installed");
        }
        throw new IOException("Service not available: HMS Core did not answer");
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
