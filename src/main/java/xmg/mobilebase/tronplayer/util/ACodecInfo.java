/*
 * Finds the highest-ranked HEVC video decoder on the device and records what it supports in a
 * Serializable value. getBestHEVCCodecInfo scans MediaCodecList, wraps each HEVC decoder as a
 * ranked candidate, and keeps the top rank, rejecting it below 600. The constructor merges runs of
 * repeated profiles into one entry with the highest level. For each entry it then calls the hidden
 * VideoCapabilities factory by reflection to fill width, height, bitrate and frame-rate ranges.
 * Error code, image distance, drop rate and play URL are not filled here. Brand and model come
 * from Build.
 */
package xmg.mobilebase.tronplayer.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@Keep
public class ACodecInfo implements Serializable {
    public int error_code;
    public int img_dist;
    public String codec_name;
    public boolean is_support_h265;
    /**
     * The constructor fills this list with one entry per run of equal consecutive profiles.
     */
    public List<CodecProfileLevel> profilelevels = new LinkedList<>();
    public int profile;
    public int level;
    /**
     * The constructor does not set these top-level ranges. While they stay null, appendRange
     * prints nothing after their labels.
     */
    public int[] height_range;
    public int[] width_range;
    public int[] framerate_range;
    public int[] bitrate_range;
    public float drop_frame_rate;
    public String brand = Build.BRAND;
    public String model = Build.MODEL;
    public String play_url;

    public ACodecInfo() {
    }

    @Keep
    public static class CodecProfileLevel implements Serializable {
        public int profile;
        public int level;
        public int[] height_range;
        public int[] width_range;
        public int[] framerate_range;
        public int[] bitrate_range;

        public CodecProfileLevel(int profile, int level) {
            this.profile = profile;
            this.level = level;
        }

        @NonNull
        public String toString() {
            // If any range is still null, for example because the reflective lookup failed,
            // indexing throws. The exception is logged, and the default Object text is returned
            // instead.
            try {
                return String.format("\nCodecProfileLevel: { \nprofile: %d\n level: %d\n height_range: %d-%d\n width_range: %d-%d\n frame_rate: %d-%d\n  bitrate_range: %d-%d\n }\n",
                        this.profile, this.level, this.height_range[0], this.height_range[1], this.width_range[0], this.width_range[1],
                        this.framerate_range[0], this.framerate_range[1], this.bitrate_range[0], this.bitrate_range[1]);
            } catch (Throwable tr) {
                PlayerLogger.w("ContentValues", "CodecProfileLevel.toString" + Log.getStackTraceString(tr));
            }
            return super.toString();
        }

    }

    @Nullable
    public static ACodecInfo getBestHEVCCodecInfo(){
        ArrayList list = new ArrayList();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i=0;i<numCodecs;i++){
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            PlayerLogger.d("ContentValues","", String.format(Locale.US,"  found codec: %s", new Object[]{codecInfo.getName()}));
            // Only decoders are considered, and each is checked for an HEVC mime type, ignoring
            // case.
            if (!codecInfo.isEncoder()){
                String[] types = codecInfo.getSupportedTypes();
                if (types != null){
                    for (String element:types){
                        if (!TextUtils.isEmpty(element)){
                            PlayerLogger.d("ContentValues",String.format(Locale.US,"    mime: %s", new Object[]{element}));
                            if (element.equalsIgnoreCase("video/hevc")){
                                // A null candidate is skipped, so a decoder that fails setup never
                                // competes on rank.
                                core.media.player.MediaCodecInfo candidate = core.media.player.MediaCodecInfo.setupCandidate(codecInfo,"video/hevc");
                                if (null != candidate){
                                    list.add(candidate);
                                    PlayerLogger.i("ContentValues", String.format(Locale.US,"candidate codec: %s rank=%d", new Object[]{codecInfo.getName(), candidate.mRank}));
                                    candidate.dumpProfileLevels("video/hevc");
                                }
                            }
                        }
                    }
                }
            }
        }
        if (list.isEmpty()){
            return null;
        }else{
            core.media.player.MediaCodecInfo bestCodec = (core.media.player.MediaCodecInfo)list.get(0);
            Iterator iterator = list.iterator();

            // The comparison is strictly greater, so on a tie the earliest listed codec wins.
            while (iterator.hasNext()){
                core.media.player.MediaCodecInfo candidate = (core.media.player.MediaCodecInfo)iterator.next();
                if (candidate.mRank > bestCodec.mRank) {
                  bestCodec = candidate;
                }
            }

            // A best rank of 599 returns null and logs a warning, while 600 or more builds the
            // result.
            if (bestCodec.mRank < 600) {
              PlayerLogger.w("ContentValues", String.format(Locale.US, "unaccetable codec: %s", new Object[]{bestCodec.mCodecInfo.getName()}));
              return null;
            } else {
              PlayerLogger.i("ContentValues", String.format(Locale.US, "selected codec: %s rank=%d", new Object[]{bestCodec.mCodecInfo.getName(), bestCodec.mRank}));
              return new ACodecInfo(bestCodec);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private MediaFormat getFieldValueByFieldName(String fieldName, Object object) {
        try {
            Field f = object.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return (MediaFormat)f.get(object);
        } catch (Exception e) {
            PlayerLogger.w("ContentValues", "", "getFieldValueByFieldName exception: " + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Writes "lower-upper", so {720, 1080} becomes "720-1080". A null array or one with fewer than
     * two elements adds nothing.
     */
    public void appendRange(StringBuilder sb, int[] range) {
        if (range != null && range.length > 1) {
          sb.append(range[0]); sb.append('-'); sb.append(range[1]);
        }
    }

    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("codecName: "); sb.append(this.codec_name);
        sb.append("\nisSupportH265: "); sb.append(this.is_support_h265);
        sb.append("\nprofile: "); sb.append(this.profile);
        sb.append("\nlevel: "); sb.append(this.level);
        sb.append("\nheight_range: "); this.appendRange(sb, this.height_range);
        sb.append("\nwidth_range: "); this.appendRange(sb, this.width_range);
        sb.append("\nframerate_range: "); this.appendRange(sb, this.framerate_range);
        sb.append("\nbitrate_range: "); this.appendRange(sb, this.bitrate_range);
        sb.append("\ndropFrameRate: "); sb.append(this.drop_frame_rate);
        sb.append("\nimgDist: "); sb.append(this.img_dist);
        sb.append("\nerrorCode: "); sb.append(this.error_code);
        for (CodecProfileLevel pl : this.profilelevels) { sb.append(pl.toString()); }
        return sb.toString();
    }

    /**
     * H.265 support is marked true even if the capabilities lookup below returns null. In that
     * case the profile list stays empty.
     */
    public ACodecInfo(core.media.player.MediaCodecInfo codecInfo) {
        this.is_support_h265 = true;
        this.codec_name = codecInfo.mCodecInfo.getName();
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.mCodecInfo.getCapabilitiesForType(codecInfo.mMimeType);
        if (capabilities == null) {
            return;
        } else {
            int curProfile = -1;
            int index = -1;

            int i;
            // Only consecutive runs merge. Profiles 1 at level 8, 1 at 32, 2 at 16 and 1 at 64
            // give three entries: (1, 32), (2, 16) and (1, 64).
            for (i = 0; i < capabilities.profileLevels.length; ++i) {
                if (curProfile != capabilities.profileLevels[i].profile) {
                    curProfile = capabilities.profileLevels[i].profile;
                    ++index;
                    this.profilelevels.add(new CodecProfileLevel(capabilities.profileLevels[i].profile, capabilities.profileLevels[i].level));
                } else {
                    this.profilelevels.get(index).level = Math.max(this.profilelevels.get(index).level, capabilities.profileLevels[i].level);
                }
            }

            for (i = 0; i < this.profilelevels.size(); ++i) {
                MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
                profileLevel.profile = this.profilelevels.get(i).profile;
                profileLevel.level = this.profilelevels.get(i).level;
                // The capabilities object's profile array is replaced by a single entry, so the
                // factory computes limits for this profile alone. After the loop it holds only the
                // last entry.
                capabilities.profileLevels = new MediaCodecInfo.CodecProfileLevel[]{profileLevel};

                try {
                    // The factory is looked up on each pass. Any reflective failure prints a stack
                    // trace, and this entry's ranges stay null.
                    Method createMethod = Class.forName("android.media.MediaCodecInfo$VideoCapabilities").getMethod("create", MediaFormat.class, MediaCodecInfo.CodecCapabilities.class);
                    createMethod.setAccessible(true);
                    // The factory receives the MediaFormat held in the capabilities object's
                    // private field, or null if that read failed.
                    MediaCodecInfo.VideoCapabilities video_capabilities = (MediaCodecInfo.VideoCapabilities)createMethod.invoke((Object)null, this.getFieldValueByFieldName("mCapabilitiesInfo", capabilities), capabilities);
                    if (video_capabilities != null) {
                        // Each Range<Integer> bound is unboxed into a two-element array, lower
                        // first.
                        this.profilelevels.get(i).width_range = new int[]{(Integer)video_capabilities.getSupportedWidths().getLower(), (Integer)video_capabilities.getSupportedWidths().getUpper()};
                        this.profilelevels.get(i).height_range = new int[]{(Integer)video_capabilities.getSupportedHeights().getLower(), (Integer)video_capabilities.getSupportedHeights().getUpper()};
                        this.profilelevels.get(i).bitrate_range = new int[]{(Integer)video_capabilities.getBitrateRange().getLower(), (Integer)video_capabilities.getBitrateRange().getUpper()};
                        this.profilelevels.get(i).framerate_range = new int[]{(Integer)video_capabilities.getSupportedFrameRates().getLower(), (Integer)video_capabilities.getSupportedFrameRates().getUpper()};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getCodec_name() {
        return this.codec_name;
    }

    /**
     * This returns the live list, so changes made by callers alter this object.
     */
    public List<CodecProfileLevel> getProfilelevels() {
        return this.profilelevels;
    }

    public boolean isIs_support_h265() {
        return this.is_support_h265;
    }

    public void setCodec_name(String codec_name) {
        this.codec_name = codec_name;
    }

    public void setIs_support_h265(boolean is_support_h265) {
        this.is_support_h265 = is_support_h265;
    }

}
