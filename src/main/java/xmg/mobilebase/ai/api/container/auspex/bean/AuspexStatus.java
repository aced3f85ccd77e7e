/*
 * Two outcomes for a container status code, each holding its integer code; valueOf turns a raw
 * code back into a constant.
 */
package xmg.mobilebase.ai.api.container.auspex.bean;

public enum AuspexStatus {
    /// <summary>
    /// OK
    /// </summary>
    OK(1),

    /// <summary>
    /// Other
    /// </summary>
    OTHER(1000);

    private final int value;
    AuspexStatus(int value) {
        this.value = value;
    }

    public int getStatus() {
        return value;
    }

    /// <summary>
    /// 状态码转换
    /// </summary>
    public static AuspexStatus valueOf(int status) {
        // Only code 1 gives OK; every other code, such as 0 or 1000, falls through to OTHER.
        switch(status) {
            case STATUS_OK:
                return AuspexStatus.OK;
            default:
                return AuspexStatus.OTHER;
        }
    }

    private final static int STATUS_OK = 1;
    private final static int STATUS_OTHER = 1000;
}
