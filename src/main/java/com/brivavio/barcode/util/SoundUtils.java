/*
 * Plays short prompt sounds through one shared SoundPool. getInstance builds the single instance,
 * loads the scan sound under key SCAN and starts a background thread. playInt plays a mapped sound
 * at once, but only after loading has finished. The thread plays a sound for each mapped character
 * of the string lists it takes from a one-slot queue. release tears both down and clears the
 * instance, so the next getInstance starts afresh.
 */
package com.brivavio.barcode.util;

import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;

import com.melvetor.bg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 声音提示管理器
 *
 * @Description:用于播放条码扫描出来的条码信息的
 */
public class SoundUtils {
    public static final int SCAN = 1;
    private static final String TAG = SoundUtils.class.getSimpleName();
    private static SoundUtils instance;
    private static Context context;
    /**
     * Holds at most one pending batch of strings; the play thread blocks on it, and an empty list
     * is the signal to exit.
     */
    private ArrayBlockingQueue<List<String>> resultInfoQueue = new ArrayBlockingQueue<>(1);
    private Thread playThread;
    private boolean stopPlay;// 播放服务标识
    private SoundPool soundPool;
    // 存放Sound Resource ID
    private HashMap<Integer, Integer> soundPoolMap;
    private boolean initSound;
    private int soundCount;

    private SoundUtils(Context context) {
        SoundUtils.context = context.getApplicationContext();
        soundPoolMap = new HashMap<>();
    }

    /**
     * The first caller's application context is kept for loading sounds. Later calls get the existing instance
     * and their context is ignored.
     */
    public static SoundUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SoundUtils(context);
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {
        soundPool = new SoundPool.Builder().build();

        putIntSound(SCAN, R.raw.scan);

        stopPlay = false;
        if (playThread == null) {
            playThread = new Thread(new PlaySoundRunnable());
            playThread.start();
        }

        // Loads are counted so the flag is set once the last queued sample reports in: with the
        // single load here soundCount is 1, so only a sample ID of 1 sets it, and until then
        // playInt does nothing.
        soundPool.setOnLoadCompleteListener((sound, sampleId, status) -> {
            if (soundCount == sampleId) {
                initSound = true;
            }
        });
    }

    private void putIntSound(int intData, int rawId) {
        soundCount++;
        soundPoolMap.put(intData, soundPool.load(context, rawId, 0));
    }

    public void playInt(int data) {
        if (initSound) {
            Integer soundId = soundPoolMap.get(data);
            if (soundId == null) {
                return;
            }
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Order matters here: stopPlay is set before the empty list is offered, so the woken thread
     * ends its loop instead of waiting again. offer does not block, and join gives up after 500
     * ms.
     */
    public void release() {
        soundCount = 0;
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        stopPlay = true;
        try {
            if (playThread != null) {
                resultInfoQueue.offer(new ArrayList<>());
                playThread.join(500);
                playThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clearing the instance makes the next getInstance create and initialize a new one.
        instance = null;
    }

    private class PlaySoundRunnable implements Runnable {

        @Override
        public void run() {
            do {
                List<String> texts = null;
                try {
                    texts = resultInfoQueue.take();
                    // an empty list signals the thread to finish
                    if (texts.size() < 1) {
                        break;
                    }
                    for (String data : texts) {
                        for (int k = 0; k < data.length(); k++) {
                            // The character's code is used as the map key, so 'A' looks up 65.
                            int charCode = data.charAt(k);
                            if (soundPoolMap.containsKey(charCode)) {
                                Integer soundData = soundPoolMap.get(charCode);
                                if (soundData == null) {
                                    continue;
                                }
                                soundPool.play(soundData, 1, 1, 0, 0, 1);
                                // Letters and digits leave 200 ms before the next sound and any
                                // other mapped character 400 ms, so a batch plays in sequence.
                                if (charCode >= '0' && charCode <= '9' || charCode >= 'A' && charCode <= 'Z' || charCode >= 'a' && charCode <= 'z') {
                                    SystemClock.sleep(200);
                                } else {
                                    SystemClock.sleep(400);
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (!stopPlay);
        }
    }
}
