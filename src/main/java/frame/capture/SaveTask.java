/*
 * Runs as a posted task that turns one captured RGBA buffer into an image file and reports the
 * outcome. It writes through BitmapUtil.saveToFile. On success it passes the config path to
 * onSaved; a null buffer or a failed write calls onError instead.
 */
package frame.capture;

import java.nio.ByteBuffer;

import app.camera2.CameraSize;
import log.Logger;

public class SaveTask implements Runnable {
    private final String tag = SaveTask.class.getSimpleName();
    private final PictureCallback callback;
    private CameraSize origSize;
    private CaptureConfig config;
    private ByteBuffer buffer;
    private CameraSize viewSize;
    /**
     * When true, BitmapUtil skips cropping and scaling and writes the frame at the size it was
     * read.
     */
    private boolean useOriginalSize;

    public SaveTask(CaptureConfig config, ByteBuffer buffer, CameraSize pictueSize,CameraSize viewSize, boolean bitmapReuse, PictureCallback callback) {
        this.config = config;
        this.buffer = buffer;
        this.origSize = pictueSize;
        this.callback = callback;
        this.viewSize = viewSize;
        this.useOriginalSize = bitmapReuse;
        Logger.debug(tag, " origin size " + pictueSize + " viewSize " + viewSize + " useOriSize:" + bitmapReuse);

    }

    @Override
    public void run() {

        // A null buffer is reported as an error without opening any file. The callback is optional
        // at each report.
        if (buffer == null) {
            Logger.error(tag, "pic buffer is null");
            if (this.callback != null) {
                this.callback.onError();
            }
            return;
        }
        if (BitmapUtil.saveToFile(config, buffer, origSize, viewSize, useOriginalSize)) {
            if (this.callback != null)
                this.callback.onSaved(config.getPath());
        } else {
            if (this.callback != null)
                this.callback.onError();
        }

    }
}
