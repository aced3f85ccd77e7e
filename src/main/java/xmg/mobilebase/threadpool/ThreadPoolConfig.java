/*
 * Holds static, process-wide thread-pool settings and maps.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

public class ThreadPoolConfig {
    /**
     * When false, ThreadPoolImpl.getSubExecutor throws for any sub-business ID its switch does not
     * list.
     */
    public static boolean enabled = true;
    @NonNull
    static ConcurrentHashMap<Integer, Long> threadStartTimes = new ConcurrentHashMap<>();
    @NonNull
    static ConcurrentHashMap<Long, Integer> threadIdsByTid = new ConcurrentHashMap<>();
    @NonNull
    static ConcurrentHashMap<Integer, String> threadNames = new ConcurrentHashMap<>();
    public static boolean debugMode = false;

    public static byte getState() {
        return state;
    }

    /**
     * 线程池服务状态
     */
    static volatile byte state = 0;
}
