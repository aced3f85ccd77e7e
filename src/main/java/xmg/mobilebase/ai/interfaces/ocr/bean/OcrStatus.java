/*
 * Outcomes of text recognition; the constants store no numeric code, so valueOf is the only link
 * from raw codes.
 */
package xmg.mobilebase.ai.interfaces.ocr.bean;

public enum OcrStatus {
    /// <summary>
    /// OK
    /// </summary>
    OK,

    /// <summary>
    /// Frame image
    /// </summary>
    FRAME,

    /// <summary>
    /// Result empty
    /// </summary>
    NO_RESULT,

    /// <summary>
    /// Result illegal
    /// </summary>
    UNBELIEVABLE,

    /// <summary>
    /// Other
    /// </summary>
    OTHER;

    /**
     * Recognised codes are 1, 4, 5 and 480; any other code, such as 0 or 2, gives OTHER. Ordinals
     * differ from the codes, so NO_RESULT has ordinal 2 but comes from code 5.
     */
    public static OcrStatus valueOf(int status) {
        switch (status) {
            case STATUS_OK: {
                return OcrStatus.OK;
            }
            case STATUS_FRAME: {
                return OcrStatus.FRAME;
            }
            case STATUS_NO_RESULT: {
                return OcrStatus.NO_RESULT;
            }
            case STATUS_UNBELIEVABLE: {
                return OcrStatus.UNBELIEVABLE;
            }
            default: {
                return OcrStatus.OTHER;
            }
        }
    }

    private final static int STATUS_OK = 1;
    private final static int STATUS_FRAME = 4;
    private final static int STATUS_NO_RESULT = 5;
    private final static int STATUS_UNBELIEVABLE = 480;
}
