/*
 * Holds source media properties and turns duration, bitrate and resolution into prefixed maps,
 * logging each map. The name argument is prepended to each key, so "video_" yields
 * "video_duration". The frame rate, codec, file size and rotation fields go into neither map.
 */
package app.media;

import java.util.HashMap;

import log.Logger;

@SuppressWarnings("FieldCanBeLocal")
public class VideoCompressCodecInfo {
    public float duration; //视频时长，音频时长
    public long bitrate; //视频video码率，音频码率
    public int frameRate; //视频帧率，音频帧率
    public String codec, resolution; //视频编码格式、分辨率，音频编码格式
    public String fileSize; // file size as MB text
    public int rotation; // rotation of the source video, degrees


    public HashMap<String, Float> buildFloatParams(String name) {
        HashMap<String, Float> hashMap = new HashMap<>();
        hashMap.put(name + "duration", duration);
        // Converting to float keeps integers exactly only up to 2^24, so larger bitrates may be
        // rounded.
        hashMap.put(name + "bitrate", (float) bitrate);

        Logger.info("VideoCompressCodecInfo", hashMap.toString());

        return hashMap;
    }

    public HashMap<String, String> buildStringParams(String name) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(name + "resolution", resolution);

        Logger.info("VideoCompressCodecInfo", hashMap.toString());

        return hashMap;
    }

}
