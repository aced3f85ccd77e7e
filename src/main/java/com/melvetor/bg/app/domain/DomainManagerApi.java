/*
 * Holds the two fixed domain tables that domain managers share, keyed like DomainApiImpl's tables
 * by a DomainType combined with an Env, a Region or both. ORIGINAL_DOMAINS is what BgDomainManager
 * compares against during init and restores when tm domains are off. TRANSFER_DOMAINS carries the
 * same 18 entries that BgDomainApiImpl installs as its initial table.
 */
package com.melvetor.bg.app.domain;

import com.melvetor.bg.mbasic.domain.DomainApiImpl;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.domain.Region;

import java.util.HashMap;

public interface DomainManagerApi {
    /**
     * As interface fields both maps are implicitly public, static and final; the reference cannot
     * change, but HashMap entries can still be modified by any caller. Each double-brace
     * initializer creates an anonymous HashMap subclass filled once when the interface is
     * initialized. ORIGINAL_DOMAINS has 20 entries and TRANSFER_DOMAINS has 18.
     */
    HashMap<String, String> ORIGINAL_DOMAINS = new HashMap<String, String>() {
        {
            // The TEST and PROC API entries here are the values BgDomainManager.init checks the
            // current API domain against to decide localUseTmDomain.
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.API, Env.TEST, Region.SHANG_HAI), "origin-api-staging.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.API, Env.PROC, Region.SHANG_HAI), "origin-api.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_AB, Region.SHANG_HAI), "origin-api.example");
            put(DomainApiImpl.keyOnlyEnv(DomainType.CONFIG_EXP, Env.TEST), "origin-api-staging.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_EXP, Region.SHANG_HAI), "origin-api.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_CDN, Region.SHANG_HAI), "origin-config-mirror.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_CHECK, Region.SHANG_HAI), "origin-bundle-mirror.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.UPGRADE_API, Region.SHANG_HAI), "origin-api.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.UPGRADE_CDN, Region.SHANG_HAI), "origin-bundle-mirror.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.PMM, Env.PROC, Region.SHANG_HAI), "origin-tracking.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.PMM, Env.TEST, Region.SHANG_HAI), "tracking-staging.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.GALERIE_UPLOAD, Env.PROC, Region.SHANG_HAI), "origin-upload.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.GALERIE_UPLOAD, Env.TEST, Region.SHANG_HAI), "origin-api-staging.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.GALERIE_NO_LOGIN, Region.SHANG_HAI), "origin-portal.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.PROC, Region.SHANG_HAI), "origin-events.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.TEST, Region.SHANG_HAI), "origin-events-staging.example");
            // These two HONG_KONG event entries exist only in ORIGINAL_DOMAINS; TRANSFER_DOMAINS
            // registers YOLO_EVENT for SHANG_HAI alone.
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.PROC, Region.HONG_KONG), "origin-events.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.TEST, Region.HONG_KONG), "origin-events-staging.example");

            // The HTTP_DNS_IP entries are identical in both tables, so switching maps leaves that
            // address unchanged.
            put(DomainApiImpl.keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.SHANG_HAI), "203.0.113.10");
            put(DomainApiImpl.keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.HONG_KONG), "203.0.113.10");
        }
    };

    /**
     * Each key here also appears in ORIGINAL_DOMAINS, so replacing one table with the other
     * changes host values for those keys without dropping any of them.
     */
    HashMap<String, String> TRANSFER_DOMAINS = new HashMap<String, String>() {
        {
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.API, Env.TEST, Region.SHANG_HAI), "api-staging.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.API, Env.PROC, Region.SHANG_HAI), "api.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_AB, Region.SHANG_HAI), "api.example");

            put(DomainApiImpl.keyOnlyEnv(DomainType.CONFIG_EXP, Env.TEST), "api-staging.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_EXP, Region.SHANG_HAI), "api.example");

            put(DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_CDN, Region.SHANG_HAI), "config-mirror.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_CHECK, Region.SHANG_HAI), "bundle-mirror.example");

            put(DomainApiImpl.keyOnlyRegion(DomainType.UPGRADE_API, Region.SHANG_HAI), "api.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.UPGRADE_CDN, Region.SHANG_HAI), "bundle-mirror.example");

            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.PMM, Env.PROC, Region.SHANG_HAI), "tracking.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.PMM, Env.TEST, Region.SHANG_HAI), "tracking-staging.example");

            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.GALERIE_UPLOAD, Env.PROC, Region.SHANG_HAI), "upload.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.GALERIE_UPLOAD, Env.TEST, Region.SHANG_HAI), "api-staging.example");
            put(DomainApiImpl.keyOnlyRegion(DomainType.GALERIE_NO_LOGIN, Region.SHANG_HAI), "portal.example");

            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.PROC, Region.SHANG_HAI), "events.example");
            put(DomainApiImpl.keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.TEST, Region.SHANG_HAI), "events-staging.example");

            put(DomainApiImpl.keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.SHANG_HAI), "203.0.113.10");
            put(DomainApiImpl.keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.HONG_KONG), "203.0.113.10");
        }
    };
}
