package xmg.mobilebase.almighty.bean;

import androidx.annotation.NonNull;

/**
 * Result codes of the AI runtime. The numbers are the ones the native session and the download
 * path report (0 success, 2 no host, 701 so downloaded but not loadable, 704 model downloaded but
 * not found on disk); valueOf maps any other number to UNKNOWN_ERROR.
 */
public enum AlmightyAiCode {
    SUCCESS(0),
    UNKNOWN_ERROR(-1),
    PLUGIN_AI_NOT_START(2),
    PARAM_ERROR(3),
    NOT_INIT(4),
    NOT_SUPPORT_NEON(5),
    OPERATION_IS_CONTROLLED(6),
    BUSINESS_ERROR(7),
    SESSION_REGISTER_ERROR(8),
    CONFIG_ERROR(100),
    CONFIG_MIN_VERSION_LIMIT(101),
    CONFIG_OUTPUT_ERROR(102),
    CONFIG_UNKNOWN_TYPE(103),
    CONFIG_UNKNOWN_PROCESSOR(104),
    CONFIG_UNKNOWN_MODEL_ID(106),
    MODEL_NOT_FOUND(200),
    MODEL_IS_UPDATING(201),
    MODEL_INNER_FILE_NOT_EXIST(202),
    RUN_NO_INPUT(300),
    RUN_INVALID_INPUT(301),
    SO_NOT_READY(600),
    DOWNLOAD_SO_SUCCESS_LOAD_FAILED(701),
    DOWNLOAD_MODEL_SUCCESS_LOAD_FAILED(704);

    private final int value;

    AlmightyAiCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @NonNull
    public static AlmightyAiCode valueOf(int value) {
        for (AlmightyAiCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
