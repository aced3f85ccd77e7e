package app.safemode;

import android.content.Context;

import com.melvetor.bg.safemode.ResetReason;
import com.melvetor.bg.safemode.SafeModeLevel;

// 安全模式策略接口
public interface SafeModeStrategy {
    /**
     * 初始化
     *
     * @param context context
     */
    void init(Context context);

    /**
     * 获取安全模式类型
     *
     * @return 安全模式类型
     */
    SafeModeLevel getSafeModeLevel();

    /**
     * 是否需要上传xlog
     *
     * @return true 上传 否则不上报
     */
    boolean shouldUploadXlog();

    /**
     * 是否被识别为处于安全模式中
     *
     * @return true: 是，false: 否
     */
    boolean isInSafeMode();

    /**
     * 重置安全模式 计数相关
     */
    void reset(ResetReason reason);

    /**
     * 关闭 xlog 上传
     */
    void disableXlogUpload();

    /**
     * 基于安全模式级别应用修复规则
     */
    void applyFixes(Context context);
}
