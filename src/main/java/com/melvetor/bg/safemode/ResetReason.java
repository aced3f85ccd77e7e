package com.melvetor.bg.safemode;

/**
 * 重置的原因
 */
public enum ResetReason {
  // 手动点击重置了
  MANUAL,
  // 启动超过10秒了
  OVER_TEN_SECOND,
  // 用户切后台
  USER_BACKGROUND,
  // 安全校验失败
  SECURITY_CHECK_FAILED,
  // 有版本升级
  APP_UPGRADE,

}
