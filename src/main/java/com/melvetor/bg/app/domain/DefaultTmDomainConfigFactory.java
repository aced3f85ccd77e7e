/*
 * Builds the tm domain config from the network.domainTransConfig remote value, the same key
 * BgDomainManager listens on. An empty value or JSON that does not parse falls back to the default
 * config, so create never yields null from these paths.
 */
package com.melvetor.bg.app.domain;

import androidx.annotation.NonNull;

import com.melvetor.bg.app.domain.model.TmDomainConfig;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import org.json.JSONException;
import org.json.JSONObject;

import log.Logger;
import xmg.mobilebase.putils.JsonUtils;
import xmg.mobilebase.putils.StringUtils;

public class DefaultTmDomainConfigFactory implements TmDomainConfig.ConfigFactory {
    private static final String TAG = "DefaultTmDomainConfigFactory";

    /**
     * A JSONException is logged and turned into null; only a parsed object reaches JsonUtils for
     * mapping into TmDomainConfig.
     */
    TmDomainConfig parseConfig(String uCfgJson) {
        JSONObject json = null;
        try {
            json = new JSONObject(uCfgJson);
        } catch (JSONException e) {
            Logger.e(TAG, "updateConfig fromJson", e);
        }
        if (json == null) {
            return null;
        }
        return JsonUtils.fromJsonObject(json, TmDomainConfig.class);
    }

    @NonNull
    @Override
    public TmDomainConfig create() {
        // The empty-string default makes a missing key take the default-config branch below.
        String configString = ModuleApi.get(RemoteConfigApi.class)
                .get("network.domainTransConfig", "");
        Logger.infoFormat(TAG, "create configString=%s", configString);
        if (StringUtils.isEmpty(configString)) {
            return TmDomainConfig.defaultTmDomainConfig();
        }
        TmDomainConfig config = parseConfig(configString);
        if (config == null) {
            return TmDomainConfig.defaultTmDomainConfig();
        }
        return config;
    }
}
