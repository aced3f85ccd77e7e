package com.melvetor.bg.helper.network;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

public class DomainUrlProvider implements HostIps {

    private static class Holder {

        /**
         * Created on the first getInstance call through the class-holder idiom, which the JVM's
         * class initialisation makes thread-safe.
         */
        private static final DomainUrlProvider INSTANCE = new DomainUrlProvider();
    }

    public static DomainUrlProvider getInstance() {
        return DomainUrlProvider.Holder.INSTANCE;
    }

    public String getGalerieNoLoginHost() {
        // Unlike the other getters, this one passes no environment.
        return ModuleApi.get(DomainApi.class).getDomain(DomainType.GALERIE_NO_LOGIN);
    }

    public String getApiUrl() {
        return "https://" + ModuleApi.get(DomainApi.class).getDomain(DomainType.API, Env.PROC);
    }

    public String getGalerieUploadUrl() {
        return "https://" + ModuleApi.get(DomainApi.class).getDomain(DomainType.GALERIE_UPLOAD, Env.PROC);
    }

    public String getPmmHost() {
        return ModuleApi.get(DomainApi.class).getDomain(DomainType.PMM, Env.PROC);
    }

    public String getApiTestUrl() {
        return "https://" + ModuleApi.get(DomainApi.class).getDomain(DomainType.API, Env.TEST);
    }

    public String getGalerieUploadTestUrl() {
        return "https://" + ModuleApi.get(DomainApi.class).getDomain(DomainType.GALERIE_UPLOAD, Env.TEST);
    }

}
