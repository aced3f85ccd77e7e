package xmg.mobilebase.av_converter.controller;

import android.os.Bundle;

/**
 * Receives the outcome of a conversion as a Bundle: "is_success", "error_code", "error_message"
 * and the other keys VideoMakerBuilder and VideoConvertManager put in it.
 */
public interface ResultCallback {
    void onResult(Bundle bundle);
}
