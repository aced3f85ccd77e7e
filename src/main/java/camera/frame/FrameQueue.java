/*
 * Keeps at most three live video frames in arrival order inside a sparse list. An evicted frame
 * leaves a null slot, so the stored indices of the other frames stay valid. positions holds live
 * indices in ascending order. add appends a frame and evicts one when a fourth arrives, while poll
 * strips the leading slots up to the first live frame and shifts every stored index down.
 */
package camera.frame;

import java.util.ArrayList;
import java.util.Iterator;

public class FrameQueue {
    private FrameListener listener;
    private ArrayList<VideoFrame> frames = new ArrayList<>();
    private ArrayList<Integer> positions = new ArrayList<>();

    public interface FrameListener {
        void onFrameEvicted(VideoFrame frame);
    }

    // Drops the frame whose surrounding run of empty slots is the shortest.
    private void evictOne() {
        int evictPosition = -1;
        Iterator<Integer> it = positions.iterator();
        int minEmptySlots = -1;
        while (it.hasNext()) {
            Integer pos = it.next();
            int count = countEmptySlots(pos);
            if ((minEmptySlots == -1 || count < minEmptySlots)) {
                minEmptySlots = count;
                evictPosition = pos;
            }
        }
        if (evictPosition != -1) {
            if (listener != null) {
                listener.onFrameEvicted(frames.get(evictPosition));
            }
            // Nulling the slot instead of removing it keeps later indices in positions unchanged.
            frames.set(evictPosition, null);
            positions.remove(Integer.valueOf(evictPosition));
        }
    }

    private int countEmptySlots(int position) {
        int i;
        // Counts the frame's own slot plus the run of nulls directly before and after it.
        int count = 1;
        int listSize = frames.size();
        for (i = position - 1; i >= 0 && frames.get(i) == null; i--) {
            count++;
        }
        for (i = position + 1; i < listSize && frames.get(i) == null; i++) {
            count++;
        }
        return count;
    }

    public void clear() {
        this.frames.clear();
        this.positions.clear();
    }

    public VideoFrame poll() {
        VideoFrame frame = null;
        int offset = 0;
        Iterator<VideoFrame> it = frames.iterator();
        while (it.hasNext()) {
            frame = it.next();
            it.remove();
            offset++;
            if (frame != null) {
                // Example: frames [null,B,null,D] with positions [1,3] lose two slots, so offset 2
                // turns the remaining [3] into [1].
                this.positions.remove(0);
                break;
            }
        }
        for (int i = 0; i < this.positions.size(); i++) {
            positions.set(i, positions.get(i) - offset);
        }
        return frame;
    }

    public void add(VideoFrame frame) {
        frames.add(frame);
        positions.add(frames.size() - 1);
        if (positions.size() > 3) {
            evictOne();
        }
    }
}
