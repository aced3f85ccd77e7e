/*
 * Callbacks for encoder prepare and release, and for frame-gap stalls measured per frame.
 */
package media.encoder;

public interface EncoderListener {

    void onEncoderPrepared(MediaEncoder encoder);

    void onEncoderReleased(MediaEncoder encoder);

    void onBlockDetected(int count);

    void onBlockTimeUpdate(long blockTime);
}
