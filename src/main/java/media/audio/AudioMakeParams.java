/*
 * Settings for one audio-making request, created through a nested builder, plus predicates that
 * decide whether the audio needs a volume change or a secondary track mixed in.
 */
package media.audio;

import android.text.TextUtils;

public class AudioMakeParams {
    public String sourceUrl;
    public String filePath;
    public float volume;
    public float secondaryVolume;

    /**
     * -1 marks start or duration as unset.
     */
    public long startTimeUs = -1;
    public long durationUs = -1;
    public String primaryPath;

    /**
     * The builder shown sets only start and duration, so the other fields keep the builder
     * defaults (null paths, -1 volumes) unless assigned on the public fields.
     */
    private AudioMakeParams(AudioMakeParamsBuilder builder) {
        this.filePath = builder.filePath;
        this.volume = builder.volume;
        this.secondaryVolume = builder.secondaryVolume;
        this.startTimeUs = builder.startTimeUs;
        this.durationUs = builder.durationUs;
        this.primaryPath = builder.primaryPath;
        this.sourceUrl = builder.sourceUrl;
    }

    public static final class AudioMakeParamsBuilder {
        private String sourceUrl;
        private String  filePath;
        private String primaryPath;
        private float volume = -1;
        private float secondaryVolume = -1;
        private long startTimeUs = -1;
        private long durationUs = -1;

        public AudioMakeParamsBuilder setStartTimeUs(long startTimeUs) {
            this.startTimeUs = startTimeUs;
            return this;
        }

        public AudioMakeParamsBuilder setDurationUs(long durationUs) {
            this.durationUs = durationUs;
            return this;
        }

        public AudioMakeParams build() {
            return new AudioMakeParams(this);
        }
    }

    public static AudioMakeParamsBuilder builder() {
        return new AudioMakeParamsBuilder();
    }
    public boolean needsMixing() {
        return isVolumeAdjusted() || hasSecondaryTrack();
    }
    public boolean hasSecondaryTrack() {
        // Both a non-empty sourceUrl and a positive volume are needed; volume 0.5 with an empty
        // url gives false.
        return !TextUtils.isEmpty(sourceUrl) && secondaryVolume > 0;
    }
    public boolean isVolumeAdjusted() {
        // Both -1 (unset) and 1 (unity gain) mean no adjustment; 0.8 or 0 count as adjusted.
        return volume != -1 && volume != 1;
    }
}
