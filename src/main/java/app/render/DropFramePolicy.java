/*
 * Thins frames to a target rate. It builds fps evenly spaced millisecond slots within one second,
 * and shouldDropFrame keeps a frame only when the frame's offset within the current second reaches
 * the next unused slot. All slot state is read and written under one lock.
 */
package app.render;

import log.Logger;

import java.util.LinkedList;
import java.util.List;

public class DropFramePolicy {

    private List<Integer> intendedTimestamps = new LinkedList<>();
    private int nextFrameIndex = 0;

    private long lastTimestampMs;

    private final Object lock = new Object();
    private boolean baseTimestampSet = false;
    private long baseTimestamp;

    public DropFramePolicy(int fps) {
        Logger.i("DropFramePolicy","DropFramePolicy: " + fps);
        generateIntendedTimestamps(fps);
    }

    public void generateIntendedTimestamps(final int fps) {
        synchronized (lock) {
            intendedTimestamps.clear();
            // fps must be positive, because integer division by zero throws. At 30 fps the
            // interval is 33 and the slots run 0, 33, ..., 957.
            int interval = 1000 / fps;
            int timestamp = 0;
            for (int i = 0; i < fps; i++) {
                intendedTimestamps.add(timestamp);
                timestamp += interval;
            }
            Logger.i("DropFramePolicy","generateIntendedTimeStamp fps: " + fps + " ," + intendedTimestamps.toString());
        }
    }

    public boolean shouldDropFrame(long timestampNs) {
        synchronized (lock) {
            // Gives the time since the base as milliseconds within a second. A value below the
            // previous one means a new second began, so the slots restart. With 60 fps input and
            // 30 fps slots, 0 keeps, 16 drops and 33 keeps.
            long timestampMs = ((timestampNs - baseTimestamp) / 1000000L) % 1_000;
            if (timestampMs < lastTimestampMs) {
                nextFrameIndex = 0;
            }
            lastTimestampMs = timestampMs;
            if (!intendedTimestamps.isEmpty()) {
                if (nextFrameIndex >= intendedTimestamps.size()) {
                    return true;
                } else if (timestampMs >= intendedTimestamps.get(nextFrameIndex)) {
                    nextFrameIndex++;
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    public void setBaseTimestamp(long baseTimestamp) {
        Logger.debug("DropFramePolicy","base timestamp: " + baseTimestamp);
        this.baseTimestampSet = true;
        this.baseTimestamp = baseTimestamp;
    }

    public boolean isBaseTimestampSet() {
        return baseTimestampSet;
    }
}
