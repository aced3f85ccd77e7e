package stats;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import track.EventTracker;

/**
 * One stats event of a report group: string tags and long values, sent by {@link #send()} as a
 * custom report of the group.
 */
public final class StatsBuilder {

    private static final Random RANDOM = new Random();

    /**
     * Fills a builder and sends it.
     */
    public interface Filler {
        void fill(@NonNull StatsBuilder builder);
    }

    private final long groupId;
    private final Map<String, String> tags = new HashMap<>();
    private final Map<String, Long> longValues = new HashMap<>();

    private StatsBuilder(long groupId) {
        this.groupId = groupId;
    }

    @NonNull
    public static StatsBuilder create(long groupId) {
        return new StatsBuilder(groupId);
    }

    /**
     * Hands a new builder of the group to the filler, which adds its fields and calls send().
     */
    public static void report(long groupId, @NonNull Filler filler) {
        filler.fill(create(groupId));
    }

    /**
     * One call in {@code rate} is sampled: 1 samples every call, 0 or less none.
     */
    public static boolean isSampled(int rate) {
        if (rate <= 0) {
            return false;
        }
        return rate == 1 || RANDOM.nextInt(rate) == 0;
    }

    @NonNull
    public StatsBuilder put(@NonNull String key, @Nullable String value) {
        tags.put(key, value);
        return this;
    }

    /**
     * Like put, but a null value is left out.
     */
    @NonNull
    public StatsBuilder putIfPresent(@NonNull String key, @Nullable String value) {
        if (value != null) {
            tags.put(key, value);
        }
        return this;
    }

    @NonNull
    public StatsBuilder putAll(@Nullable Map<String, String> values) {
        if (values != null) {
            tags.putAll(values);
        }
        return this;
    }

    /**
     * Adds each non-null extra as a tag, by its string form.
     */
    @NonNull
    public StatsBuilder putExtras(@Nullable Map<String, Object> extras) {
        if (extras != null) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                if (entry.getValue() != null) {
                    tags.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return this;
    }

    @NonNull
    public StatsBuilder putLong(@NonNull String key, long value) {
        longValues.put(key, value);
        return this;
    }

    public void send() {
        EventTracker.getInstance().report(groupId, tags, null, longValues);
    }
}
