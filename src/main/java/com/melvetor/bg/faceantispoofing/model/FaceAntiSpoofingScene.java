package com.melvetor.bg.faceantispoofing.model;

/**
 * The scene code of a liveness check (from the request) and how many frames the engine saves for
 * it.
 */
public class FaceAntiSpoofingScene {
    private static final int DEFAULT_SAVE_COUNT = 1;

    private final int value;
    private int saveCount;

    private FaceAntiSpoofingScene(int value, int saveCount) {
        this.value = value;
        this.saveCount = saveCount;
    }

    public static FaceAntiSpoofingScene valueOf(int value) {
        return new FaceAntiSpoofingScene(value, DEFAULT_SAVE_COUNT);
    }

    public int getValue() {
        return value;
    }

    public int getSaveCount() {
        return saveCount;
    }

    public void setSaveCount(int saveCount) {
        this.saveCount = saveCount;
    }

    /**
     * The scene's name in logs and in its result directory: its code, e.g. "0".
     */
    public String name() {
        return String.valueOf(value);
    }
}
