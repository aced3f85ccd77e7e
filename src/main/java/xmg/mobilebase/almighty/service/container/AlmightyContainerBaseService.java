package xmg.mobilebase.almighty.service.container;

import android.os.Parcel;

import androidx.annotation.NonNull;

import xmg.mobilebase.almighty.service.impl.AlmightyBaseService;

/**
 * Base of the services of the container; they run in the container's process, so the service
 * manager gives them the container process name.
 */
public abstract class AlmightyContainerBaseService extends AlmightyBaseService {

    public AlmightyContainerBaseService(@NonNull String serviceId) {
        super(serviceId);
    }

    protected AlmightyContainerBaseService(Parcel in) {
        super(in);
    }
}
