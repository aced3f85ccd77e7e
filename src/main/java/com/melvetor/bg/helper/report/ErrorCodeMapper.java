package com.melvetor.bg.helper.report;

/**
 * 错误码映射业务类
 * 实现错误码到自定义指标ID的映射逻辑
 *
 */
class ErrorCodeMapper {

    /**
     * 根据错误码映射到自定义指标ID
     *
     * @param errorCode 错误码
     * @param bizErrorCode 业务错误码
     * @return 自定义指标ID
     */
    public static int mapErrorMetricId(int errorCode, int bizErrorCode) {
        // 业务逻辑：根据错误码进行分类
        // 1xxx: 业务错误段
        // 2xxx: HTTP错误段

        // 业务错误段 (1xxx)
        if (errorCode == 1001) {
            return 1001;
        } else if (errorCode == 1002) {
            return 1002;
        } else if (errorCode == 1007) {
            return 1007;
        } else if (errorCode == 1003 ||
                   errorCode == 1005 ||
                   errorCode == 1006) {
            // 1003, 1005 and 1006 share one metric id.
            return 1003;
        } else if (errorCode == 1004) {
            return 1004;
        }

        // HTTP错误段 (2xxx)
        if (errorCode >= 300 && errorCode < 400) {
            return 2002; // 重定向错误
        } else if (errorCode == 403 && bizErrorCode == 40001) {
            return 2001;
        } else if (errorCode >= 400 && errorCode < 500) {
            return 2003; // 客户端错误
        } else if (errorCode >= 500) {
            return 2004; // 服务端错误
        }

        // Codes 200 to 299 give 3001. Anything below 200, including 0 and negatives, falls through
        // to 1000.
        if (errorCode >= 200) {
            return 3001;
        }
        // 默认未知错误
        return 1000;
    }
}
