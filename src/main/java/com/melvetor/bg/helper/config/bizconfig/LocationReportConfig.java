/*
 * Holds three groups of location-reporting settings, named frozen, background music and timing
 * report, each declared as a holder built from a role-name list, a keyed map of JSON text and a
 * default JSON string. Each getter passes its holder, the target class and a freshly built default
 * object to LorviDorResolver.resolve, then keeps the typed result in a private field so that later
 * calls reuse it. The nested classes define the typed fields and the initial values that the
 * default objects carry.
 */
package com.melvetor.bg.helper.config.bizconfig;

import android.location.LocationManager;

import com.melvetor.bg.helper.config.TmsRoleLorviDor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.lorvidor.LorviDorResolver;

public class LocationReportConfig implements Serializable {

    /**
     * Has no role list and no default text; its single map entry carries JSON that turns
     * reportByHandler off, while FrozenConfig itself starts that flag at true.
     */
    public TmsRoleLorviDor frozen = new TmsRoleLorviDor(null,
            new HashMap<String, String>(){{
                put("xiaomi", "{\n" +
                        "        \"reportByHandler\": false\n" +
                        "      }");
            }}, null);

    /**
     * Lists four role names with default text that turns enable on, whereas
     * BackgroundMusicConfig.enable itself starts at false; the same four names are repeated in
     * timingReport and in the V2 defaults.
     */
    public TmsRoleLorviDor bgMusic = new TmsRoleLorviDor(new ArrayList<String>(){{
        add("dms_allocateDriver");add("dapp_first_delivery_driver");add("deliveryDriversService");add("lapp_lpsLoadingDriver");
    }}, null,
            "{\"enable\":true}");


    /**
     * Same four role names as bgMusic; the default text sets getLocationAlwaysListen to true,
     * against the field's own initial value of false.
     */
    public TmsRoleLorviDor timingReport = new TmsRoleLorviDor(new ArrayList<String>(){{
        add("dms_allocateDriver");add("dapp_first_delivery_driver");add("deliveryDriversService");add("lapp_lpsLoadingDriver");
    }}, null,
            "{\"getLocationAlwaysListen\":true}");

    /**
     * Caches for the getters below; each stays null until its getter first runs, and toString
     * prints null for any that has not run yet.
     */
    private FrozenConfig frozenConfig;
    private BackgroundMusicConfig backgroundMusicConfig;
    private TimingReportConfig timingReportConfig;

    /**
     * Resolves again only while the cache is null, so changes to bgMusic made after a non-null
     * result has been cached are not seen by later calls; the two getters that follow work the
     * same way.
     */
    public BackgroundMusicConfig getBgMusicConfig() {
        if (backgroundMusicConfig == null) {
            backgroundMusicConfig = LorviDorResolver.resolve(bgMusic, BackgroundMusicConfig.class, new BackgroundMusicConfig());
        }
        return backgroundMusicConfig;
    }

    public FrozenConfig getFrozenConfig() {
        if (frozenConfig == null) {
            frozenConfig = LorviDorResolver.resolve(frozen, FrozenConfig.class, new FrozenConfig());
        }
        return frozenConfig;
    }

    public TimingReportConfig getTimingReportConfig() {
        if (timingReportConfig == null) {
            timingReportConfig = LorviDorResolver.resolve(timingReport,TimingReportConfig.class, new TimingReportConfig());
        }
        return timingReportConfig;
    }

    @Override
    public String toString() {
        return "LocationReportConfig{" +
                "frozen=" + frozen +
                ", bgMusic=" + bgMusic +
                ", timingReport=" + timingReport +
                ", frozenConfig=" + frozenConfig +
                ", backgroundMusicConfig=" + backgroundMusicConfig +
                ", timingReportConfig=" + timingReportConfig +
                '}';
    }

    /**
     * The field initializers here are the values carried by the fresh default object that
     * getBgMusicConfig passes to the resolver.
     */
    public static class BackgroundMusicConfig implements Serializable {
        /**
         * The three allowed codes for noStopLoopModel are 1, 2 and 3, and the field starts at 1.
         */
        public static final int NO_STOP_LOOP_MODEL_POST = 1;
        public static final int NO_STOP_LOOP_MODEL_SET_LOOP = 2;
        public static final int NO_STOP_LOOP_MODEL_START = 3;
        public boolean useTwo = true;

        /**
         * 是否开启音乐播放
         */
        public boolean enable = false;

        /**
         * 播放间隔
         */
        public long interval = 0;

        public int noStopLoopModel = NO_STOP_LOOP_MODEL_POST;

        /**
         * 是否上报播放事件
         */
        public boolean logPlay = true;

        public BackgroundMusicConfig() {
        }

        /**
         * Sets only enable; every other field keeps its initializer, so new
         * BackgroundMusicConfig(true) differs from the no-arg form in enable alone.
         */
        public BackgroundMusicConfig(boolean enable) {
            this.enable = enable;
        }

        @Override
        public String toString() {
            return "BackgroundMusicConfig{" +
                    "useTwo=" + useTwo +
                    ", enable=" + enable +
                    ", interval=" + interval +
                    ", noStopLoopModel=" + noStopLoopModel +
                    ", logPlay=" + logPlay +
                    '}';
        }
    }

    /**
     * Both flags start true; the map entry in frozen and the V2 default both turn reportByHandler
     * off.
     */
    public static class FrozenConfig implements Serializable {

        public boolean report = true;
        public boolean reportByHandler = true;

        @Override
        public String toString() {
            return "FrozenConfig{" +
                    "report=" + report +
                    ", reportByHandler=" + reportByHandler +
                    '}';
        }
    }


    public static class TimingReportConfig implements Serializable {
        /**
         * Scene codes listed in enableCacheRequestScene and enableAlwaysRequestScene; code 2 is
         * declared, but neither default list contains it.
         */
        public static final int TRACK_SCENE_ALLOCATE_TRANSPORTS = 1; //司机去配货
        public static final int TRACK_SCENE_ALLOCATE_WORK_TIME = 2;//司机配货获取下班距离工作时间
        public static final int TRACK_SCENE_DISPATCH_TRANSPORTS = 10;//司机送货过程中
        public static final int TRACK_SCENE_BONDED_TRANSPORTS = 20;//保税出库
        public static final int TRACK_SCENE_SEND_TO_WAREHOUSE = 30;//送至仓库


        /**
         * Written as seconds times 1000, which gives 5000 here, 10000 for interval and 30000 for
         * reLocationWhenUseCacheTime.
         */
        public int firstInterval = 5 * 1000;
        public int interval = 10 * 1000;
        public boolean reLocationWhenUseCache = true;
        public int reLocationWhenUseCacheTime = 30 * 1000;
        /**
         * A bare 5 with no 1000 factor, unlike the time values around it.
         */
        public int reLocationInterval = 5;
        public boolean getLocationAlwaysListen = false;
        public int alwaysListenInterval = 6 * 1000;
        public int cacheRequestInterval = 6 * 1000;

        /**
         * Both scene lists start with the same four codes, 1, 10, 20 and 30, but they are separate
         * objects, so changing one leaves the other as it is.
         */
        public List<Integer> enableCacheRequestScene = new ArrayList<Integer>() {
            {
                add(TRACK_SCENE_ALLOCATE_TRANSPORTS);
                add(TRACK_SCENE_DISPATCH_TRANSPORTS);
                add(TRACK_SCENE_BONDED_TRANSPORTS);
                add(TRACK_SCENE_SEND_TO_WAREHOUSE);
            }
        };

        public List<Integer> enableAlwaysRequestScene = new ArrayList<Integer>() {
            {
                add(TRACK_SCENE_ALLOCATE_TRANSPORTS);
                add(TRACK_SCENE_DISPATCH_TRANSPORTS);
                add(TRACK_SCENE_BONDED_TRANSPORTS);
                add(TRACK_SCENE_SEND_TO_WAREHOUSE);
            }
        };

        public int alwaysMinTimeMs = 1 * 1000;
        public int alwaysMinDistanceM = 0;
        /**
         * Starts with the GPS provider only.
         */
        public List<String> providers = new ArrayList<String>() {
            {
                add(LocationManager.GPS_PROVIDER);
            }
        };

        /**
         * 30 * 60 * 1000 = 1,800,000, which is thirty minutes if read as milliseconds;
         * reportBattery starts off.
         */
        public int batteryInterval = 30 * 60 * 1000;
        public boolean reportBattery = false;

        public TimingReportConfig() {
        }

        /**
         * Sets four fields; the scene lists, providers and every other value keep their
         * initializers. The V2 default calls it with 3000, 5000, false and true.
         */
        public TimingReportConfig(int firstInterval, int interval, boolean reLocationWhenUseCache, boolean getLocationAlwaysListen) {
            this.firstInterval = firstInterval;
            this.interval = interval;
            this.reLocationWhenUseCache = reLocationWhenUseCache;
            this.getLocationAlwaysListen = getLocationAlwaysListen;
        }

        @Override
        public String toString() {
            return "TimingReportConfig{" +
                    "firstInterval=" + firstInterval +
                    ", interval=" + interval +
                    ", reLocationWhenUseCache=" + reLocationWhenUseCache +
                    ", reLocationWhenUseCacheTime=" + reLocationWhenUseCacheTime +
                    ", reLocationInterval=" + reLocationInterval +
                    ", getLocationAlwaysListen=" + getLocationAlwaysListen +
                    ", alwaysListenInterval=" + alwaysListenInterval +
                    ", cacheRequestInterval=" + cacheRequestInterval +
                    ", enableCacheRequestScene=" + enableCacheRequestScene +
                    ", alwaysMinTimeMs=" + alwaysMinTimeMs +
                    ", alwaysMinDistanceM=" + alwaysMinDistanceM +
                    ", providers=" + providers +
                    ", batteryInterval=" + batteryInterval +
                    ", reportBattery=" + reportBattery +
                    '}';
        }
    }
}
