/*
 * Supplies the domain table that DomainApiImpl looks hosts up in. The constructor stores the
 * context, then replaces mAllDomains with a fixed map from composite keys to host names or an IP,
 * where each key is built from a DomainType plus an Env, a Region or both. Its 18 entries match
 * TRANSFER_DOMAINS in DomainManagerApi one for one.
 */
package com.melvetor.bg.app.domain;

import android.content.Context;

import com.melvetor.bg.mbasic.domain.DomainApiImpl;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.domain.Region;

import java.util.HashMap;

public class BgDomainApiImpl extends DomainApiImpl {
    public BgDomainApiImpl(Context context) {
        setContext(context);
        // The double-brace form builds an anonymous HashMap subclass whose instance initializer
        // runs these puts before the map is assigned. keyWithEnvAndRegion entries give separate
        // TEST and PROC hosts, keyOnlyRegion entries pass no Env, and the keyOnlyEnv entry for
        // CONFIG_EXP passes no Region.
        mAllDomains = new HashMap<String, String>() {
            {
                put(keyWithEnvAndRegion(DomainType.API, Env.TEST, Region.SHANG_HAI), "api-staging.example");
                put(keyWithEnvAndRegion(DomainType.API, Env.PROC, Region.SHANG_HAI), "api.example");
                put(keyOnlyRegion(DomainType.CONFIG_AB, Region.SHANG_HAI), "api.example");
                put(keyOnlyEnv(DomainType.CONFIG_EXP, Env.TEST), "api-staging.example");
                put(keyOnlyRegion(DomainType.CONFIG_EXP, Region.SHANG_HAI), "api.example");
                put(keyOnlyRegion(DomainType.CONFIG_CDN, Region.SHANG_HAI), "config-mirror.example");
                put(keyOnlyRegion(DomainType.CONFIG_CHECK, Region.SHANG_HAI), "bundle-mirror.example");
                put(keyOnlyRegion(DomainType.UPGRADE_API, Region.SHANG_HAI), "api.example");
                put(keyOnlyRegion(DomainType.UPGRADE_CDN, Region.SHANG_HAI), "bundle-mirror.example");
                put(keyWithEnvAndRegion(DomainType.PMM, Env.PROC, Region.SHANG_HAI), "tracking.example");
                put(keyWithEnvAndRegion(DomainType.PMM, Env.TEST, Region.SHANG_HAI), "tracking-staging.example");
                put(keyWithEnvAndRegion(DomainType.GALERIE_UPLOAD, Env.PROC, Region.SHANG_HAI), "upload.example");
                put(keyWithEnvAndRegion(DomainType.GALERIE_UPLOAD, Env.TEST, Region.SHANG_HAI), "api-staging.example");
                put(keyOnlyRegion(DomainType.GALERIE_NO_LOGIN, Region.SHANG_HAI), "portal.example");
                put(keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.PROC, Region.SHANG_HAI), "events.example");
                put(keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.TEST, Region.SHANG_HAI), "events-staging.example");
                // HTTP_DNS_IP is the only type registered for HONG_KONG here, and both regions
                // hold the same literal address instead of a host name.
                put(keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.SHANG_HAI), "203.0.113.10");
                put(keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.HONG_KONG), "203.0.113.10");
            }
        };
    }
}
