/*
 * Numeric failure codes for the config system, each constant carrying a distinct value from 1 to
 * 23 in declaration order, so that error reports can name a failure by number instead of by enum
 * name.
 */
package xmg.mobilebase.arch.config.base.exception;

public enum ErrorCode {
    /**
     * 检查更新错误
     */
    CheckUpdateFailure(1),
    /**
     * 下载文件错误
     */
    DownloadFailure(2),
    /**
     * 签名验证错误
     */
    SignVerifyFailure(3),
    /**
     * 解密错误
     */
    DecryptFailure(4),
    /**
     * 解压文件错误
     */
    DeCompressFailure(5),
    /**
     * patch错误
     */
    PatchFailure(6),
    /**
     * md5验证错误
     */
    Md5VerifyFailure(7),
    /**
     * 保存文件到本地错误
     */
    SaveToLocalFailure(8),
    /**
     * 差量构建前置条件未满足
     */
    NotReadyForDiff(9),
    WaitForInitFailure(10),
    /**
     * 处理 fetcher 任务过程中出错
     */
    ProcessFetcherTaskException(11),
    /**
     * request网关异常
     */
    GateWayRequestException(12),
    MonicaProcessException(13),
    /**
     * 初始化内部错误
     */
    InitError(14),
    /**
     * preset解析异常
     */
    PresetParseError(15),
    /**
     * 存储异常
     */
    MmkvStoreError(16),
    ConfigMMKVError(17),
    /**
     * noCheckUpdate模式下的冷启动异常
     */
    ColdStartNoCheckError(18),
    /**
     * CV update时的异常
     */
    UpdateExceptionError(19),
    /**
     * ExpParse异常
     */
    ExpParseFailed(20),
    /**
     * GetConfig异常
     */
    GetConfigKVFailed(21),
    /**
     * GetAb异常
     */
    GetAbException(22),
    /**
     * 冷启动异常
     */
    ColdStartError(23);

    /**
     * Value passed to reporters; for example MTrigger reports a failed signature check as
     * CheckUpdateFailure.code, which is 1.
     */
    public int code;

    ErrorCode(int code) {
        this.code = code;
    }
}
