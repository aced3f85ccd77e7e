/*
 * Validates arguments: each check returns true when the input is acceptable; otherwise it throws
 * NullPointerException with the message under MMKVCompat.DEBUG, or logs the message and returns
 * false, so release callers must branch on the result.
 */
package xmg.mobilebase.mmkv;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import log.Logger;

/**
 * 提供参数基础检验服务
 */
public class PreConditions {

    public static <T> boolean checkStringNotEmpty(String data, @NonNull String errMsg) {
        // TextUtils.isEmpty treats null and a zero-length string alike, so both fail this check.
        if (TextUtils.isEmpty(data)) {
            if (MMKVCompat.DEBUG) {
                NullPointerException npe = new NullPointerException(errMsg);
                throw npe;
            } else {
                Logger.d("PreConditions", errMsg);
                return false;
            }
        }

        return true;

    }

    /**
     * 空数据检验
     * @param data 数据
     * @param errMsg null时的错误提示
     * @param <T> 数据对象
     * @return 数据是否不为null
     */
    public static <T> boolean checkNotNull(T data, @NonNull String errMsg) {

       if (data == null) {
           if (MMKVCompat.DEBUG) {
               NullPointerException npe = new NullPointerException(errMsg);
               throw npe;
           } else {
               Logger.d("PreConditions", errMsg);
               return false;
           }
       }

       return true;
    }
}
