package fps;

import androidx.annotation.NonNull;

/**
 * A preview frame-rate range in thousandths of a frame per second (15000-30000 is 15 to 30 fps),
 * as Camera1 reports it; Camera2 ranges are scaled to match. Ordered by lower bound, then upper.
 */
public class FpsRange implements Comparable<FpsRange> {

    private final int min;
    private final int max;

    public FpsRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getLower() {
        return min;
    }

    public int getUpper() {
        return max;
    }

    @Override
    public int compareTo(@NonNull FpsRange other) {
        if (min != other.min) {
            return Integer.compare(min, other.min);
        }
        return Integer.compare(max, other.max);
    }

    @NonNull
    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
