/*
 * Outcomes of a screen check: stable, glitched, green screen, blurred, undecidable or other. The
 * constants hold no numeric code, so valueOf is the only link between raw codes and constants.
 */
package xmg.mobilebase.ai.api.screen.bean;

public enum GlitchedStatus {
    /// <summary>
    /// 无卡顿
    /// </summary>
    STABLE_SCREEN,

    /// <summary>
    /// 卡顿
    /// </summary>
    GLITCHED_SCREEN,

    /// <summary>
    /// 绿屏
    /// </summary>
    GREEN_SCREEN,

    /// <summary>
    /// 模糊
    /// </summary>
    BLUR_SCREEN,

    /// <summary>
    /// 无法判断
    /// </summary>
    FAILED_PREDICT_GLITCHED,

    /// <summary>
    /// 其他
    /// </summary>
    OTHER;

    /// <summary>
    /// 状态码转换
    /// </summary>
    public static GlitchedStatus valueOf(int status) {
        // Maps codes 0, 1, 2, 3 and 100 to their constants, and any other code goes to OTHER
        // through the default branch; 400 and 7 both do. Ordinals do not match the codes:
        // FAILED_PREDICT_GLITCHED has ordinal 4 but comes from code 100.
        switch(status) {
            case STATUS_ERROR_FREE_SCREEN:
                return GlitchedStatus.STABLE_SCREEN;
            case STATUS_GLITCHED_SCREEN:
                return GlitchedStatus.GLITCHED_SCREEN;
            case STATUS_GREEN_SCREEN:
                return GlitchedStatus.GREEN_SCREEN;
            case STATUS_BLUR_SCREEN:
                return GlitchedStatus.BLUR_SCREEN;
            case STATUS_NO_RESULT:
                return GlitchedStatus.FAILED_PREDICT_GLITCHED;
            default:
                return OTHER;
        }
    }

    private final static int STATUS_ERROR_FREE_SCREEN = 0;
    private final static int STATUS_GLITCHED_SCREEN = 1;
    private final static int STATUS_GREEN_SCREEN = 2;
    private final static int STATUS_BLUR_SCREEN=3;
    private final static int STATUS_NO_RESULT=100;
    private final static int STATUS_OTHER = 400;
}
