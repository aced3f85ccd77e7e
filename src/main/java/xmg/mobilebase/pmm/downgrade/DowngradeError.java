package xmg.mobilebase.pmm.downgrade;

/**
 * Errors of the PMM pipeline itself, reported through {@link DowngradeReport#reportError}.
 */
public enum DowngradeError {
    SERIALIZE_DATA_ERROR(1),
    DESERIALIZE_DATA_ERROR(2),
    VALUE_LENGTH_INVALID(3),
    DATA_SIZE_INVALID(4),
    BAN_HOST(5);

    private final int errorCode;

    DowngradeError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int errorCode() {
        return errorCode;
    }
}
