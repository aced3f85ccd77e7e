/*
 * Turns a pair of prod/test host maps into the flat domain lookup map keyed by the DomainApiImpl
 * key helpers, and supplies a fully filled default config. Each config map is keyed by the
 * lower-cased DomainType name, so DomainType.API is read as "api". getDomainMapFromConfig resolves
 * most entries through getSafeValueFromConfig. That helper falls back to the domain the DomainApi
 * module currently reports, and then to a literal host when that is empty too. A null config or
 * null prod map skips all of this and yields DomainManagerApi.ORIGINAL_DOMAINS.
 */
package com.melvetor.bg.app.domain.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.app.domain.DomainManagerApi;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainApiImpl;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.domain.Region;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Keep
public class TmDomainConfig implements Serializable {

  /**
   * Prod hosts keyed by lower-cased DomainType name; a null here makes getDomainMapFromConfig
   * ignore the whole config, test map included.
   */
  public Map<String, String> prodDomainList = new HashMap<>();

  /**
   * Test hosts under the same keys; may be null, in which case every test entry takes its
   * fallback.
   */
  public Map<String, String> testDomainList = new HashMap<>();

  public static Map<String, String> getDomainMapFromConfig(TmDomainConfig config) {
    if (config != null && config.prodDomainList != null) {
      // The prod API host comes from the config first. When it is missing or empty, it takes the
      // built-in PROC/SHANG_HAI entry of ORIGINAL_DOMAINS, not the DomainApi fallback used for the
      // other types.
      String prodApiDomain = config.prodDomainList.get(DomainType.API.name().toLowerCase());
      if (StringUtil.isEmpty(prodApiDomain)) {
        prodApiDomain =
            DomainManagerApi.ORIGINAL_DOMAINS.get(DomainApiImpl.keyWithEnvAndRegion(DomainType.API, Env.PROC, Region.SHANG_HAI));
      }
      // The test API host works the other way round: start from the built-in TEST entry and let a
      // non-empty config value replace it.
      String testApiDomain = DomainManagerApi.ORIGINAL_DOMAINS
              .get(DomainApiImpl.keyWithEnvAndRegion(DomainType.API, Env.TEST, Region.SHANG_HAI));
      if(config.testDomainList != null) {
        String testApiDomainConfig = config.testDomainList.get(DomainType.API.name().toLowerCase());
        if(StringUtil.isNotEmpty(testApiDomainConfig)) {
          testApiDomain = testApiDomainConfig;
        }
      }
      // testApiDomain is reassigned above, so it is not effectively final and cannot be captured
      // by the anonymous map below; these copies give the initializer final values.
      String finalTestApiDomain = testApiDomain;
      String finalProdApiDomain = prodApiDomain;
      // Anonymous HashMap subclass whose instance initializer fills a fresh map on each call. Only
      // SHANG_HAI keys are produced, except for YOLO_EVENT and HTTP_DNS_IP, which also get
      // HONG_KONG keys.
      return new HashMap<String, String>() {
        {
          put(
              DomainApiImpl.keyWithEnvAndRegion(DomainType.API, Env.TEST, Region.SHANG_HAI),
              finalTestApiDomain);
          put(
              DomainApiImpl.keyWithEnvAndRegion(DomainType.API, Env.PROC, Region.SHANG_HAI),
              finalProdApiDomain);
          // Most entries resolve in three steps: the config value, then DomainApi's current domain
          // for that type, then the literal given here. For example, an empty "config_ab" entry
          // with an empty DomainApi result yields the literal host.
          put(
              DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_AB, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.CONFIG_AB), "api.legacy-host.example"));
          // The true flag reads testDomainList and asks DomainApi for the TEST environment instead
          // of PROC.
          put(
              DomainApiImpl.keyOnlyEnv(DomainType.CONFIG_EXP, Env.TEST),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.CONFIG_EXP,true), "api.legacy-test.example"));
          put(
              DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_EXP, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.CONFIG_EXP), "api.legacy-host.example"));
          put(
              DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_CDN, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.CONFIG_CDN), "config.legacy-cdn.example"));
          put(
              DomainApiImpl.keyOnlyRegion(DomainType.CONFIG_CHECK, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.CONFIG_CHECK), "bundle.legacy-cdn.example"));
          // UPGRADE_API is not read from the config's upgrade_api entry; it always mirrors the
          // resolved prod API host.
          put(
              DomainApiImpl.keyOnlyRegion(DomainType.UPGRADE_API, Region.SHANG_HAI),
              finalProdApiDomain);
          put(
              DomainApiImpl.keyOnlyRegion(DomainType.UPGRADE_CDN, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.UPGRADE_CDN), "bundle.legacy-cdn.example"));
          put(
              DomainApiImpl.keyWithEnvAndRegion(DomainType.PMM, Env.PROC, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.PMM), "pmm.legacy-host.example"));
          put(
              DomainApiImpl.keyWithEnvAndRegion(DomainType.PMM, Env.TEST, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.PMM,true), "pmm.test-host.example"));
          put(
              DomainApiImpl.keyWithEnvAndRegion(
                  DomainType.GALERIE_UPLOAD, Env.PROC, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.GALERIE_UPLOAD), "upload.legacy-host.example"));
          // The test upload entry likewise reuses the resolved test API host and does not read any
          // galerie_upload test value.
          put(
              DomainApiImpl.keyWithEnvAndRegion(
                  DomainType.GALERIE_UPLOAD, Env.TEST, Region.SHANG_HAI),
              finalTestApiDomain);
          put(
              DomainApiImpl.keyOnlyRegion(DomainType.GALERIE_NO_LOGIN, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.GALERIE_NO_LOGIN),
                  "web.legacy-host.example"));
          put(
              DomainApiImpl.keyWithEnvAndRegion(
                  DomainType.YOLO_EVENT, Env.PROC, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.YOLO_EVENT), "events.legacy-host.example"));
          put(
              DomainApiImpl.keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.TEST, Region.SHANG_HAI),
              StringUtil.nonEmptyOrDefault(
                  getSafeValueFromConfig(config, DomainType.YOLO_EVENT,true), "events.legacy-test.example"));
          // The HONG_KONG event keys repeat the SHANG_HAI lookups, because getSafeValueFromConfig
          // always asks DomainApi for SHANG_HAI; both regions therefore resolve to the same host.
          put(
                  DomainApiImpl.keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.PROC, Region.HONG_KONG),
                  StringUtil.nonEmptyOrDefault(
                          getSafeValueFromConfig(config, DomainType.YOLO_EVENT), "events.legacy-host.example"));
          put(
                  DomainApiImpl.keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.TEST, Region.HONG_KONG),
                  StringUtil.nonEmptyOrDefault(
                          getSafeValueFromConfig(config, DomainType.YOLO_EVENT,true), "events.legacy-test.example"));
          // HTTP_DNS_IP does not go through nonEmptyOrDefault. Instead a single value, taken from
          // the config, from DomainApi or from the fixed address below, is written under both
          // region keys.
          String httpDnsIp = getSafeValueFromConfig(config, DomainType.HTTP_DNS_IP);
          if (StringUtil.isNotEmpty(httpDnsIp)) {
            put(DomainApiImpl.keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.SHANG_HAI), httpDnsIp);
            put(DomainApiImpl.keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.HONG_KONG), httpDnsIp);
          } else {
            put(
                DomainApiImpl.keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.SHANG_HAI),
                "203.0.113.10");
            put(
                DomainApiImpl.keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.HONG_KONG),
                "203.0.113.10");
          }
        }
      };
    } else {
      // Returns the ORIGINAL_DOMAINS map itself rather than a new map, so a null config or null
      // prodDomainList yields exactly the defaults.
      return DomainManagerApi.ORIGINAL_DOMAINS;
    }
  }

  /**
   * Prod-side lookup; shorthand for the three-argument form with isTest false.
   */
  private static String getSafeValueFromConfig(TmDomainConfig config, DomainType type) {
    return getSafeValueFromConfig(config,type,false);
  }

  @Nullable
  private static String getSafeValueFromConfig(TmDomainConfig config, DomainType type,boolean isTest) {
    // Returns an empty string, not null, for a missing config or type, so the caller's
    // nonEmptyOrDefault picks the literal default.
    if (config == null || type == null) {
      return "";
    } else {
      // The DomainApi module is queried on every call, before the config is read, even when the
      // config value ends up being used; the region is fixed to SHANG_HAI.
      String fallbackValue = ModuleApi.get(DomainApi.class).getDomain(type, isTest? Env.TEST : Env.PROC, Region.SHANG_HAI);
      String value;
      if(isTest){
        value = config.testDomainList != null ? config.testDomainList.get(type.name().toLowerCase()) : null;
      }else{
        // No null check on prodDomainList here; getDomainMapFromConfig only reaches this after
        // confirming it is non-null.
        value = config.prodDomainList.get(type.name().toLowerCase());
      }
      // Null or empty config values fall through to fallbackValue, which may itself be null or
      // empty.
      return StringUtil.isNotEmpty(value) ? value : fallbackValue;
    }
  }

  /**
   * Supplies a config on demand; implementations must not return null.
   */
  public interface ConfigFactory {
    @NonNull
    TmDomainConfig create();
  }

  /**
   * Builds a config with both maps filled for every DomainType that getDomainMapFromConfig reads.
   * Passing it there takes the config branch, and no fallback is used unless a value is removed.
   */
  public static TmDomainConfig defaultTmDomainConfig(){
    TmDomainConfig tmDomainConfig = new TmDomainConfig();
    tmDomainConfig.prodDomainList = new HashMap<String, String>(){
      {
        put(DomainType.API.name().toLowerCase(), "api.prod-host.example");
        put(DomainType.CONFIG_AB.name().toLowerCase(), "api.prod-host.example");
        put(DomainType.CONFIG_EXP.name().toLowerCase(), "api.prod-host.example");
        put(DomainType.CONFIG_CDN.name().toLowerCase(), "config.cdn-host.example");
        put(DomainType.CONFIG_CHECK.name().toLowerCase(), "bundle.cdn-host.example");
        put(DomainType.UPGRADE_API.name().toLowerCase(), "api.prod-host.example");
        put(DomainType.UPGRADE_CDN.name().toLowerCase(), "bundle.cdn-host.example");
        put(DomainType.PMM.name().toLowerCase(), "pmm.prod-host.example");
        put(DomainType.GALERIE_UPLOAD.name().toLowerCase(), "upload.prod-host.example");
        put(DomainType.GALERIE_NO_LOGIN.name().toLowerCase(), "web.prod-host.example");
        put(DomainType.YOLO_EVENT.name().toLowerCase(), "events.prod-host.example");
        put(DomainType.HTTP_DNS_IP.name().toLowerCase(), "203.0.113.10");
      }
    };
    // Several test entries point at prod hosts. Among the test keys, only API, CONFIG_EXP, PMM and
    // YOLO_EVENT are ever read by getDomainMapFromConfig.
    tmDomainConfig.testDomainList = new HashMap<String, String>(){
      {
        put(DomainType.API.name().toLowerCase(), "api.test-host.example");
        put(DomainType.CONFIG_AB.name().toLowerCase(), "api.prod-host.example");
        put(DomainType.CONFIG_EXP.name().toLowerCase(), "api.test-host.example");
        put(DomainType.CONFIG_CDN.name().toLowerCase(), "config.cdn-host.example");
        put(DomainType.CONFIG_CHECK.name().toLowerCase(), "bundle.cdn-host.example");
        put(DomainType.UPGRADE_API.name().toLowerCase(), "api.prod-host.example");
        put(DomainType.UPGRADE_CDN.name().toLowerCase(), "bundle.cdn-host.example");
        put(DomainType.PMM.name().toLowerCase(), "pmm.test-host.example");
        put(DomainType.GALERIE_UPLOAD.name().toLowerCase(), "api.test-host.example");
        put(DomainType.GALERIE_NO_LOGIN.name().toLowerCase(), "web.prod-host.example");
        put(DomainType.YOLO_EVENT.name().toLowerCase(), "events.test-host.example");
        put(DomainType.HTTP_DNS_IP.name().toLowerCase(), "203.0.113.10");
      }
    };
    return tmDomainConfig;
  }

  @Override
  public String toString() {
    // The output labels the maps proDomainWhiteList and testDomainWhiteList, not by their field
    // names.
    return "TmDomainConfig{"
        + "proDomainWhiteList="
        + prodDomainList
        + ", testDomainWhiteList="
        + testDomainList
        + '}';
  }
}
