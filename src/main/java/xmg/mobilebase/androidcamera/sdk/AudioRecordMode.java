/*
 * Lists the audio capture modes a recording can use, including none.
 */
package xmg.mobilebase.androidcamera.sdk;

public enum AudioRecordMode {
    SYSTEM_RECORD_MODE,
    EFFECT_RECORD_MODE,
    AUDIO_FILE_PLAY_RECORD_MODE,
    AUTO_RECORD_MODE,
    NO_AUDIO_MODE
}
