/*
 * Contract for a name-keyed registry of AlmightyService objects: look a service up by name, or
 * register a new one.
 */
package app.almighty3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.almighty.service.AlmightyService;

public interface AlmightyServiceManager {
    @Nullable
    AlmightyService getService(@NonNull String serviceName);

    boolean addService(@NonNull AlmightyService service);

}
