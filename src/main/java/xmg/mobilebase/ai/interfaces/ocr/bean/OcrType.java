/*
 * Recognition types, each carrying an integer code from 0 to 3 in value.
 */
package xmg.mobilebase.ai.interfaces.ocr.bean;

/**
 * code类型
 */
public enum OcrType {
    /**
     * 普通识别
     */
    GENERAL(0),
    /**
     * 身份证
     */
    IDENTITY(1),

    /**
     * 银行卡
     */
    BANK_CARD(2),

    /**
     * 条码识别
     */
    CODE_DETECT(3);

    /**
     * Codes 1 to 3 select their constants, and 0 or any unknown code falls to GENERAL, so
     * valueOf(t.value) returns t for each of the four types.
     */
    public static OcrType valueOf(int status) {
        switch (status) {
            case STATUS_IDENTITY: {
                return OcrType.IDENTITY;
            }
            case STATUS_BANKCARD: {
                return OcrType.BANK_CARD;
            }
            case STATUS_CODE_DETECT: {
                return OcrType.CODE_DETECT;
            }
            default: {
                return OcrType.GENERAL;
            }
        }
    }

    public final int value;

    OcrType(int value) {
        this.value = value;
    }

    private final static int STATUS_IDENTITY = 1;
    private final static int STATUS_BANKCARD = 2;
    private final static int STATUS_CODE_DETECT = 3;
}
