/*
 * Finds an encoder for a MIME type and picks an H.264 profile and level it supports.
 * findEncoderByType scans the regular codec list and returns the first encoder whose supported
 * types match; chooseH264ProfileLevel reads that encoder's capabilities and returns a two-element
 * {profile, level} array, or null when there is no encoder, no capabilities or no suitable
 * profile.
 */
package xmg.mobilebase.media_core.util;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.SystemClock;

import log.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaCodecHelper {


    public static int[] chooseH264ProfileLevel(String type) {
        int[] baseline = new int[2];
        MediaCodecInfo info = findEncoderByType(type);
        if (info == null) {
            Logger.warn("MediaCodecHelper", "chooseH264ProfileLevel , video type error");
            return null;
        }

        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
        if (capabilities == null) {
            return null;
        }

        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
        int finalProfile = -1;
        int finalLevel = -1;
        // Keep the highest of the High, Main and Baseline profiles, with its highest level
        for (MediaCodecInfo.CodecProfileLevel profile : profileLevels) {
            int pro = profile.profile;

            // The pro >= finalProfile test relies on the platform constants ordering Baseline (1)
            // < Main (2) < High (8), so a lower profile seen later is skipped. Example: entries
            // (Baseline, L31), (High, L40), (Main, L51), (High, L41) give Baseline, then High L40
            // replaces it, Main is skipped, and High L41 raises the level, yielding {High, L41}.
            if ((pro == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    || pro == MediaCodecInfo.CodecProfileLevel.AVCProfileMain
                    || pro == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) && pro >= finalProfile) {
                if (finalProfile == pro) {
                    if (profile.level > finalLevel) {
                        Logger.logFormat("MediaCodecHelper", "find profile:%d  high level:%d", pro, profile.level);
                        finalLevel = profile.level;
                    }

                } else {
                    Logger.logFormat("MediaCodecHelper", "find high profile:%d  level:%d", pro, profile.level);

                    finalProfile = profile.profile;
                    finalLevel = profile.level;
                }
            }
        }
        // Both stay -1 when no entry has one of the three profiles, including when profileLevels
        // is empty.
        if (finalProfile == -1 || finalLevel == -1) {
            return null;
        }
        baseline[0] = finalProfile;
        baseline[1] = finalLevel;
        return baseline;

    }

    public static MediaCodecInfo findEncoderByType(String codec) {
        long st = SystemClock.elapsedRealtime();
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mcl.getCodecInfos();
        if (mediaCodecInfos == null) {
            Logger.i("MediaCodecHelper", "getCodecInfos fail" + (SystemClock.elapsedRealtime() - st));
            return null;
        }
        int numCodecs = mediaCodecInfos.length;
        Logger.i("MediaCodecHelper", "getCodecInfos cost time" + (SystemClock.elapsedRealtime() - st));

        // Codecs are checked in list order and the first matching encoder wins, so the result
        // follows the platform's codec ordering; matching ignores case, so "VIDEO/AVC" matches
        // "video/avc".
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = mediaCodecInfos[i];
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(codec)) {
                    return codecInfo;
                }
            }
        }


        return null;
    }


}
