package com.melvetor.bg.faceantispoofing.model;

/**
 * Result of one liveness detection. WAITING, OK, NO_FACE and FACE_OCCLUDE are the engine's codes
 * (the first byte of its output); the others are decided on the Java side and never come from it.
 */
public enum FaceAntiSpoofingState {
    WAITING(0),
    OK(1),
    NO_FACE(2),
    FACE_OCCLUDE(3),
    FPS_IGNORE(-1),
    INIT_FAILED(-2),
    NO_SET_TYPE(-3);

    private final int value;

    FaceAntiSpoofingState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The state for an engine code; an unknown code is WAITING.
     */
    public static FaceAntiSpoofingState getDetectState(int code) {
        for (FaceAntiSpoofingState state : values()) {
            if (state.value >= 0 && state.value == code) {
                return state;
            }
        }
        return WAITING;
    }
}
