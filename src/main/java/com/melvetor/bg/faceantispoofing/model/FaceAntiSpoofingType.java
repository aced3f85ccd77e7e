package com.melvetor.bg.faceantispoofing.model;

/**
 * The liveness actions, by the code Flutter sends and the engine takes (setType).
 */
public enum FaceAntiSpoofingType {
    CHECK_FACE(0),
    BLINK(1),
    OPEN_MOUTH(2),
    SHAKE(3),
    NOD(4);

    private final int value;

    FaceAntiSpoofingType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Throws IllegalArgumentException for an unknown code.
     */
    public static FaceAntiSpoofingType valueOf(int value) {
        for (FaceAntiSpoofingType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown action " + value);
    }
}
