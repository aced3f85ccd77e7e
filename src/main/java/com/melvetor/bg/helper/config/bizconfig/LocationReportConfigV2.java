/*
 * Replaces the parent's text-based lookup with typed holders. Each getter reads a
 * TmsRoleLorviDorV2 field whose payloads are already config objects and calls its get method with
 * a per-instance default object. When get returns null, the getter returns that default object
 * instead. Any holder field that is null is first reset to a shared static default. Results are
 * not cached, so each call queries the holder again, and the parent's frozen, bgMusic and
 * timingReport fields are not read by these getters.
 */
package com.melvetor.bg.helper.config.bizconfig;

import com.melvetor.bg.helper.config.TmsRoleLorviDorV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationReportConfigV2 extends LocationReportConfig {

    /**
     * The keyed entry's FrozenConfig has reportByHandler off; the default payload and the id list
     * are null.
     */
    private static final FrozenConfigV2 sDefaultFrozenConfigV2 =
            new FrozenConfigV2(null, new HashMap() {{
                FrozenConfig config = new FrozenConfig();
                config.reportByHandler = false;
                put("xiaomi", config);
            }}, null, null);

    /**
     * The default payload is BackgroundMusicConfig(true), so enable is on and every other field
     * keeps its class default.
     */
    private static final BackgroundMusicConfigV2 sDefaultBgMusicV2 =
            new BackgroundMusicConfigV2(new ArrayList<String>(){{
                        add("dms_allocateDriver");add("dapp_first_delivery_driver");add("deliveryDriversService");add("lapp_lpsLoadingDriver");
                    }}, null,
                    new BackgroundMusicConfig(true), null);

    /**
     * The default payload sets firstInterval to 3000, interval to 5000, reLocationWhenUseCache to
     * false and getLocationAlwaysListen to true.
     */
    private static final TimingReportConfigV2 sDefaultTimingReportV2 =
            new TimingReportConfigV2(new ArrayList<String>(){{
                        add("dms_allocateDriver");add("dapp_first_delivery_driver");add("deliveryDriversService");add("lapp_lpsLoadingDriver");
                    }}, null,
                    new TimingReportConfig(3000, 5000, false, true), null);

    /**
     * Starts out pointing at the static holder, so every instance shares the same holder objects
     * until this field is reassigned.
     */
    public FrozenConfigV2 frozenV2 = sDefaultFrozenConfigV2;

    public BackgroundMusicConfigV2 bgMusicV2 = sDefaultBgMusicV2;

    public TimingReportConfigV2 timingReportV2 = sDefaultTimingReportV2;

    /**
     * Fresh objects with class defaults, one set per instance; each is passed to get and is
     * returned in place of a null result.
     */
    private FrozenConfig defaultFrozenConfig = new FrozenConfig();
    private BackgroundMusicConfig defaultBackgroundMusicConfig = new BackgroundMusicConfig();
    private TimingReportConfig defaultTimingReportConfig = new TimingReportConfig();

    /**
     * Resetting a null field to the static default before use means get is never called on null.
     */
    @Override public BackgroundMusicConfig getBgMusicConfig() {
        if (bgMusicV2 == null) {
            bgMusicV2 = sDefaultBgMusicV2;
        }
        BackgroundMusicConfig config = bgMusicV2.get(defaultBackgroundMusicConfig);
        return config == null ? defaultBackgroundMusicConfig : config;
    }

    @Override public FrozenConfig getFrozenConfig() {
        if (frozenV2 == null) {
            frozenV2 = sDefaultFrozenConfigV2;
        }
        FrozenConfig config = frozenV2.get(defaultFrozenConfig);
        return config == null ? defaultFrozenConfig : config;
    }

    @Override public TimingReportConfig getTimingReportConfig() {
        if (timingReportV2 == null) {
            timingReportV2 = sDefaultTimingReportV2;
        }
        TimingReportConfig config = timingReportV2.get(defaultTimingReportConfig);
        return config == null ? defaultTimingReportConfig : config;
    }

    /**
     * Prints the parent's text holders and the V2 holders, but not the per-instance default
     * objects.
     */
    @Override public String toString() {
        return "LocationReportConfigV2{" +
                "frozen=" + frozen +
                ", bgMusic=" + bgMusic +
                ", timingReport=" + timingReport +
                ", frozenV2=" + frozenV2 +
                ", bgMusicV2=" + bgMusicV2 +
                ", timingReportV2=" + timingReportV2 +
                '}';
    }

    /**
     * Fixes the payload type of TmsRoleLorviDorV2 and forwards all four arguments unchanged; the
     * other two nested classes do the same.
     */
    private static class BackgroundMusicConfigV2
            extends TmsRoleLorviDorV2<BackgroundMusicConfig> {

        public BackgroundMusicConfigV2(List<String> roleList,
                                       Map<String, BackgroundMusicConfig> romMap,
                                       BackgroundMusicConfig defaultLorviDor,
                                       List<PddIdInfo<BackgroundMusicConfig>> idInfoList) {
            super(roleList, romMap, defaultLorviDor, idInfoList);
        }

    }

    private static class FrozenConfigV2
            extends TmsRoleLorviDorV2<FrozenConfig> {

        public FrozenConfigV2(List<String> roleList,
                              Map<String, FrozenConfig> romMap,
                              FrozenConfig defaultLorviDor,
                              List<PddIdInfo<FrozenConfig>> idInfoList) {
            super(roleList, romMap, defaultLorviDor, idInfoList);
        }

    }


    private static class TimingReportConfigV2
            extends TmsRoleLorviDorV2<TimingReportConfig> {

        public TimingReportConfigV2(List<String> roleList,
                                    Map<String, TimingReportConfig> romMap,
                                    TimingReportConfig defaultLorviDor,
                                    List<PddIdInfo<TimingReportConfig>> idInfoList) {
            super(roleList, romMap, defaultLorviDor, idInfoList);
        }

    }
}
