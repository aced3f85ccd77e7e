/*
 * Builds one tracking record from an event code, string tags, string values, long values and float
 * values, and sends it through the shared EventTracker. Each map goes to the builder as given,
 * null included.
 */
package upgrade.util2;

import java.util.Map;

import xmg.mobilebase.core.track.api.pmm.params.PmmParams;

import track.EventTracker;

public class TrackReportUtils {

    public static void reportTrackEvent(long pmmCode, Map<String, String> strTag, Map<String, String> strValue, Map<String, Long> plongValue, Map<String, Float> pfloatValue) {
        PmmParams params = new PmmParams.PmmParamsBuilder()
                .eventCode(pmmCode)
                .tags(strTag)
                .stringValues(strValue)
                .longValues(plongValue)
                .floatValues(pfloatValue)
                .build();

        EventTracker.getInstance().report(params);
    }
}
