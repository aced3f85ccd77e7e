package mixer;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The volume of each track of a mix, in the order of the tracks: 1 keeps a track as it is, 0.5
 * halves it.
 */
public final class VolumeParams {

    private final float[] volumes;

    private VolumeParams(float[] volumes) {
        this.volumes = volumes;
    }

    @NonNull
    public static VolumeParams create(@NonNull List<Float> volumes) {
        float[] values = new float[volumes.size()];
        for (int i = 0; i < values.length; i++) {
            Float volume = volumes.get(i);
            values[i] = volume == null ? 1f : volume;
        }
        return new VolumeParams(values);
    }

    /**
     * The volume of the track; 1 for a track the params don't name.
     */
    public float getVolume(int track) {
        return track < volumes.length ? volumes[track] : 1f;
    }
}
