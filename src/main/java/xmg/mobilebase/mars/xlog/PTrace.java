package xmg.mobilebase.mars.xlog;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects trace dots per type (action, extra, time since the first dot) and writes them to the
 * log as one line when the trace of that type ends and is to be kept.
 */
public class PTrace {
    private static final String TAG = "Xmg.PTrace";
    private static final PTrace INSTANCE = new PTrace();

    private final Map<String, List<String>> dots = new ConcurrentHashMap<>();
    private final Map<String, Long> starts = new ConcurrentHashMap<>();

    @NonNull
    public static PTrace getInstance() {
        return INSTANCE;
    }

    public void dot(@NonNull String type, @NonNull String action, @NonNull String extra) {
        long now = System.currentTimeMillis();
        Long start = starts.get(type);
        if (start == null) {
            starts.put(type, now);
            start = now;
        }
        List<String> list = dots.get(type);
        if (list == null) {
            list = new ArrayList<>();
            dots.put(type, list);
        }
        synchronized (list) {
            list.add(action + "(" + extra + ")+" + (now - start));
        }
    }

    /**
     * Ends the trace of this type; its dots are logged only when isTrace is true.
     */
    public void end(@NonNull String type, boolean isTrace) {
        List<String> list = dots.remove(type);
        starts.remove(type);
        if (isTrace && list != null) {
            synchronized (list) {
                PLog.i(TAG, type + ": " + list);
            }
        }
    }
}
