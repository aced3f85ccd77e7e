/*
 * Keeps a registry of services keyed by name for one host, so callers can register services and
 * look them up by name. Both methods synchronize on the manager, so registration and lookup from
 * different threads see one consistent map.
 */
package app.almighty3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import almighty.host.AlmightyHost;

import log.Logger;

import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.service.AlmightyService;
import xmg.mobilebase.almighty.service.container.AlmightyContainerBaseService;
import xmg.mobilebase.almighty.service.impl.AlmightyBaseService;

public class AlmightyServiceManagerImpl implements AlmightyServiceManager {
    private Map<String, AlmightyService> services;
    private final AlmightyHost callback;


    public AlmightyServiceManagerImpl(@NonNull AlmightyHost client) {
        this.services = new HashMap<>();
        callback = client;
    }


    @Override
    @Nullable
    public synchronized AlmightyService getService(@NonNull String serviceName) {
        return services.get(serviceName);
    }


    /**
     * A second service with a name already present is rejected with a warning and false, and the
     * first one stays registered. Base-type services get the host and a process name before being
     * stored: container services get the container process name, all others the regular one.
     */
    @Override
    public synchronized boolean addService(@NonNull AlmightyService service) {
        if (services.containsKey(service.getName())) {
            Logger.warn("Almighty.AlmightyServiceManagerImpl", "addService, serviceId:%s already exist!", service.getName());
            return false;
        }
        if (service instanceof AlmightyBaseService) {
            AlmightyBaseService almightyBaseService = (AlmightyBaseService) service;
            almightyBaseService.setClient(this.callback);
            if (service instanceof AlmightyContainerBaseService) {
                almightyBaseService.setProcessName(AlmightyInstance.getContainerProcessName());
            } else {
                almightyBaseService.setProcessName(AlmightyInstance.getProcessName());
            }
        }
        services.put(service.getName(), service);
        return true;
    }

}
