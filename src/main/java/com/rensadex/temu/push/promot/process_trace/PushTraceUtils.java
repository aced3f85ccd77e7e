/*
 * Pulls push-related details out of a starting component's intent for ProcessTrace: the action, a
 * source string and a message id. The message id path depends on which ROM family RomUtils
 * reports. One path parses a JSON string extra, one decrypts a string extra before parsing it, and
 * one parses a UTF-8 byte array extra. Each reads the sub_msg_id key and returns null on any
 * failure. ProcessTrace asks for the id only when isTrackMsgIdEnable returns true.
 */
package com.rensadex.temu.push.promot.process_trace;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

import xmg.mobilebase.mars.xlog.PLog;
import xmg.mobilebase.putils.RomUtils;

/**
 * 推送流程中msgId获取工具类
 */
class PushTraceUtils {
    /**
     * Package-visible and mutable; initialised once from defaultTrackMsgIdEnabled when the class
     * loads.
     */
    static boolean trackMsgIdEnabled = defaultTrackMsgIdEnabled();

    private static boolean defaultTrackMsgIdEnabled() {
        return false;
    }

    /**
     * 获取msgId
     */
    @Nullable
    static String getMsgId(Intent intent) {
        if (intent == null) {
            PLog.e("ProcessTraceUtils", "intent is null");
            return null;
        }
        // The checks run in order, so a device matching several of them takes the first branch.
        if (RomUtils.isVivo()) {
            // vivo msgId获取
            return getMsgIdFromJson(intent);
        } else if (RomUtils.isOppoOrRealme()) {
            // OPPO msgId获取
            return getMsgIdDecrypted(intent);
        } else if (RomUtils.isEmui() || RomUtils.isHuawei()) {
            return getHwMsgId(intent);
        }
        // Any other ROM family yields null without reading the intent.
        return null;
    }

    private static String getHwMsgId(@NonNull Intent intent) {
        byte[] data = intent.getByteArrayExtra("msg_data");

        if (data == null) {
            PLog.i("ProcessTraceUtils", "msg data is null");
            return null;
        }
        // 华为传的msgId是个json
        try {
            // The whole payload is logged before parsing. Invalid JSON or a missing sub_msg_id key
            // is caught, logged, and gives null.
            PLog.i("ProcessTraceUtils", "content: " + new String(data, "UTF-8"));
            return new JSONObject(new String(data,"UTF-8")).getString("sub_msg_id");
        } catch (Throwable throwable) {
            PLog.e("ProcessTraceUtils", "get hw msgId error: " + throwable.getMessage());
        }
        return null;
    }


    /**
     * 从vivo push的intent中获取sub_msg_id。
     * @param intent push 的intent
     * @return msgId。如果没找到则返回null
     */
    @Nullable
    private static String getMsgIdFromJson(@NonNull Intent intent) {
        // A missing extra makes JSON parsing throw; the exception is caught and null is returned.
        String content = intent.getStringExtra("content");
        try {
            return new JSONObject(content).getString("sub_msg_id");
        } catch (Throwable e) {
            PLog.e("ProcessTraceUtils", e.getMessage());
            return null;
        }
    }

    /**
     * 针对OPPO push消息解密
     */
    private static String getMsgIdDecrypted(@NonNull Intent intent) {
        // Any failure, including a null extra or a wrong key, is logged and gives null.
        String content = intent.getStringExtra("content");
        try {
            String newContent = decryptContent(content);
            PLog.i("ProcessTraceUtils", newContent);
            return new JSONObject(newContent).getString("sub_msg_id");
        } catch (Throwable e) {
            PLog.e("ProcessTraceUtils", e.getMessage());
        }
        return null;
    }

    private static String decryptContent(@NonNull String content) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The payload is Base64-decoded, then decrypted with a DES key built from the
        // Base64-decoded key string, using the provider's default DES transformation. The result
        // is decoded with the platform default charset and trimmed. Mode 2 is Cipher.DECRYPT_MODE.
        byte[] decrypt = Base64.decode(content, Base64.DEFAULT);
        String decryptKey = getDecryptKey();
        // DESKeySpec takes the first 8 bytes and throws InvalidKeyException if fewer are present.
        DESKeySpec desKeySpec = new DESKeySpec(Base64.decode(decryptKey, Base64.DEFAULT));

        SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(2, key);
        decrypt = cipher.doFinal(decrypt);
        return (new String(decrypt, Charset.defaultCharset())).trim();
    }

    /**
     * OPPO push消息解密key
     */
    private static String getDecryptKey() {
        // The key string is produced at run time by swapping adjacent UTF-8 bytes of a fixed
        // string.
        byte[] bytes = getUtf8Bytes("com.nearme.mcs");
        bytes = swapBytePairs(bytes);
        return new String(bytes, Charset.forName("UTF-8"));
    }
    @NonNull
    private static byte[] getUtf8Bytes(String str) {
        // A null input or an unsupported charset gives an empty array instead of an exception.
        if (str == null) {
            return new byte[0];
        }
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }
    @NonNull
    private static byte[] swapBytePairs(@NonNull byte[] array) {
        // Swaps in place and returns the same array. An odd-length array keeps its last byte, so
        // original indices 0 to 4 end up ordered 1, 0, 3, 2, 4.
        int length = array.length % 2 == 0 ? array.length : array.length - 1;

        for(int i = 0; i < length; i += 2) {
            byte temp = array[i];
            array[i] = array[i + 1];
            array[i + 1] = temp;
        }

        return array;
    }

    /**
     * Reads only fields declared on the object's runtime class, not inherited ones. It returns
     * null for a null object or any reflection failure. The cast is unchecked, so a mismatched T
     * fails only at the caller.
     */
    static<T> T getPrivateField(Object object, String fieldName) {
        if (object == null) {
            return null;
        }
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(object);
        } catch (Throwable throwable) {
            PLog.e("ProcessTrace", throwable);
        }
        return null;
    }

    /**
     * A null intent, or one without an explicit component, yields null.
     */
    static String getComponentClassName(Intent intent) {
        ComponentName componentName = intent != null ? intent.getComponent() : null;
        return componentName != null ? componentName.getClassName() : null;
    }

    /**
     * Tries the from, source and from_package extras in turn and keeps the first non-empty one. If
     * all are empty, the last lookup's null or empty value is returned.
     */
    public static String getFromSource(Intent intent) {
        if (intent == null) {
            return null;
        }

        String from = intent.getStringExtra("from");
        if (TextUtils.isEmpty(from)) {
            from = intent.getStringExtra("source");
        }
        if (TextUtils.isEmpty(from)) {
            from = intent.getStringExtra("from_package");
        }
        return from;
    }
    static String getAction(Intent intent) {
        return intent != null ? intent.getAction() : null;
    }

    public static boolean isTrackMsgIdEnable() {
        PLog.i("ProcessTraceUtils", "trackMsgIdEnable: " + trackMsgIdEnabled);
        return trackMsgIdEnabled;
    }
}
