package xmg.mobilebase.basiccomponent.titan.api;

/**
 * Stand-in for the long-link SDK's API result codes (the ones the app reads, and the one this
 * build answers with when the native long link is absent).
 */
public enum TitanApiErrorCode {
    TITAN_SUCCESS(0),
    TITAN_LONG_LINK_NOT_READY(-1),
    TITAN_API_TITAN_ANR_TIMEOUT(-9),
    TITAN_HTTP_STATUS_CODE_302(302);

    private final int value;

    TitanApiErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
