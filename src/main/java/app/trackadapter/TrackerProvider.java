/*
 * Declares four factories for tracking objects: PMM reporter, metrics reporter, counter builder
 * and event tracker, each annotated as never returning null.
 */
package app.trackadapter;

import androidx.annotation.NonNull;

import metrics.EventBuilder;
import metrics.EventReporter;
import track.PmmReporter;
import xmg.mobilebase.core.track.api.IEventTrack;

public interface TrackerProvider {
    @NonNull
    PmmReporter createPmmTracker();

    @NonNull
    EventReporter createMetricsReporter();

    @NonNull
    EventBuilder createCounterBuilder();

    @NonNull
    IEventTrack createEventTrack();
}
