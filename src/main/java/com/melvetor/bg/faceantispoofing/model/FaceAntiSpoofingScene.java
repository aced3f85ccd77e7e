package com.melvetor.bg.faceantispoofing.model;

/**
 * The scene code of a liveness check (from the request) and how many frames the engine saves for
 * it.
 */
public class FaceAntiSpoofingScene {
    private static final int DEFAULT_SAVE_COUNT = 1;

    private final int value;
    private final int saveCount;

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
}
