/*
 * Receives AudioEncoder's AAC frames and output format from its drain thread.
 */
package media.encoder;

import android.media.MediaFormat;

import camera.frame.AudioFrame;

public interface EncodedDataListener {
    void onEncodedData(AudioFrame audioFrame);

    void onEncodedReady(MediaFormat outputFormat);
}
