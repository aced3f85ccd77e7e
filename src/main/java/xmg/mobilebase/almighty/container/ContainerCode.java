package xmg.mobilebase.almighty.container;

import androidx.annotation.NonNull;

/**
 * Result code of a container call, sent across processes as its int value.
 */
public enum ContainerCode {
    SUCCESS(0),
    UNKNOWN_ERROR(-1);

    private final int value;

    ContainerCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown numbers map to UNKNOWN_ERROR.
     */
    @NonNull
    public static ContainerCode valueOf(int value) {
        for (ContainerCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
