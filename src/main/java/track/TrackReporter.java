package track;

import androidx.annotation.NonNull;

import xmg.mobilebase.core.track.api.pmm.params.PmmParams;

/**
 * Sends custom PMM reports of the network and web-asset components through the app's PMM tracker
 * (see EventTracker).
 */
public final class TrackReporter {
    private static final TrackReporter INSTANCE = new TrackReporter();

    private TrackReporter() {
    }

    @NonNull
    public static TrackReporter getInstance() {
        return INSTANCE;
    }

    public void report(@NonNull PmmParams params) {
        EventTracker.pmm().reportPmm(params);
    }

    public void track(@NonNull PmmParams params) {
        report(params);
    }
}
