/*
 * Turns camera analysis frames into NV21 byte arrays and runs them through a DecodeManager built
 * from a ZXing reader plus an optional device-provided decoder, reporting results to a
 * ScanResultListener. analyze converts each frame with toNv21, optionally crops it to the image
 * crop rect, records the frame size in the shared CameraSessionHolder config, computes the cached
 * preview rect once, then hands the data to decodeFrame, which may crop again around that rect.
 * lastDecoded and stopped gate later frames: in one-shot mode a successful decode blocks analysis
 * until resumeScan, and setStopped or release blocks it entirely.
 */
package scan.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import app.yuv.DecodeResult;
import app.yuv.SingleResultOcrAlgorithm;
import app.yuv.YuvConverter;

import decoder.ZxingDecoder;

import com.melvetor.bg.devicefeatureapi.DeviceFeatureManager;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.ocr.OcrLog;
import com.melvetor.bg.scan.sdk.decoding.flows.DecodeManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import app.screen.ScreenAdapter;
import app.config6.AppContext;

import barcode.format.BarcodeFormats;
import app.report2.ErrorReporter2;


import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import listener.ScanResultListener;
import camera.CameraSessionHolder;
import camera.CameraSizeConfig;

public class BarcodeAnalyzer implements ImageAnalysis.Analyzer, DecodeManager.PointsCallback {

    private final DecodeManager decodeManager;
    private final ScanResultListener callback;
    /**
     * Result of the latest decodeFrame call; with continuous off, a true value makes analyze skip
     * frames.
     */
    private boolean lastDecoded = false;
    private boolean stopped = false;

    private boolean frameCropEnabled = false;
    Rect frameRect;
    Rect previewRect;
    private boolean continuous, cropEnabled;

    public BarcodeAnalyzer(List<Integer> formats, Rect frameRect, String characterSet, boolean frameCropEnabled, boolean continuous, boolean corpEnabled, ScanResultListener callback) {
        this.continuous = continuous;
        this.cropEnabled = corpEnabled;
        this.frameRect = frameRect;
        // Frame cropping stays off unless the frame rect has positive width and height, so
        // frameRect must be non-null here.
        this.frameCropEnabled = frameCropEnabled && hasValidFrameRect();
        this.callback = callback;
        boolean oneShot = !continuous;
        // A null list is replaced with an empty one, which then takes the all-formats branch
        // below.
        if (formats == null) {
            formats = new ArrayList<>();
        }
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        Vector<BarcodeFormat> decodeFormatVector = new Vector<BarcodeFormat>();
        // Requested format ids are used only when the list is non-empty and the remote flag is
        // off; ids that BarcodeFormats cannot map are dropped.
        if (formats.size() != 0 && !ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.all_decode_format", false)) {
            for (Integer format : formats) {
                BarcodeFormat bfFormat = BarcodeFormats.toBarcodeFormat(format);
                if (bfFormat != null) {
                    decodeFormatVector.add(bfFormat);
                }
            }
        } else {
            // Clearing the list (which may be the caller's own) means DecodeManager receives an
            // empty format list whenever the full 1D, QR and Data Matrix set is used.
            formats.clear();
            decodeFormatVector = new Vector<BarcodeFormat>();
            decodeFormatVector.addAll(BarcodeFormats.ONE_D_FORMATS);
            decodeFormatVector.addAll(BarcodeFormats.QR_FORMATS);
            decodeFormatVector.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
        }

        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormatVector);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }

        final MultiFormatReader multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        List<SingleResultOcrAlgorithm> algorithms = new ArrayList<>();
        algorithms.add(new ZxingDecoder(multiFormatReader));

        // The device feature may return null, in which case ZXing is the only algorithm.
        SingleResultOcrAlgorithm decoder = DeviceFeatureManager.getInstance().getDeviceFeature().getFeatureZbarFlow(formats);

        if (decoder != null) {
            algorithms.add(decoder);
        }

        // The third argument is true exactly when continuous scanning was requested.
        this.decodeManager = new DecodeManager(algorithms, formats, !oneShot);
    }


    /**
     * Packs the three YUV_420_888 planes into one NV21 array of width*height luma bytes followed
     * by interleaved V,U samples at quarter resolution; for 640x480 that is 307200 + 153600 =
     * 460800 bytes.
     */
    public static byte[] toNv21(ImageProxy imageProxy) {
        byte[] nv21;
        int ySize = imageProxy.getWidth() * imageProxy.getHeight();
        int uvSize = imageProxy.getWidth() * imageProxy.getHeight() / 4 * 2;
        nv21 = new byte[ySize + uvSize];
        //U and V are swapped
        ByteBuffer yBuffer = imageProxy.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = imageProxy.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = imageProxy.getPlanes()[2].getBuffer();

        int rowStride = imageProxy.getPlanes()[0].getRowStride();

        int pos = 0;

        if (rowStride == imageProxy.getWidth()) {
            // copy the whole Y plane at once
            yBuffer.get(nv21, 0, ySize);
            pos += ySize;
        } else {
            // Starting one stride before zero makes the first loop pass read row 0; each pass
            // copies only width bytes, skipping the row padding.
            int yBufferPos = -rowStride; // not an actual position
            int width = imageProxy.getWidth();
            while (pos < ySize) {
                yBufferPos += rowStride;
                ((Buffer) yBuffer).position(yBufferPos);
                yBuffer.get(nv21, pos, width);
                pos += width;
            }
        }


        rowStride = imageProxy.getPlanes()[2].getRowStride();
        int pixelStride = imageProxy.getPlanes()[2].getPixelStride();

        // Only when chroma samples are interleaved with no row padding can the V and U buffers be
        // two views of one NV21 block, with U starting one byte after V.
        if (pixelStride == 2 && rowStride == imageProxy.getWidth() && uBuffer.get(0) == vBuffer.get(1)) {
            // maybe V an U planes overlap as per NV21, which means vBuffer[1] is alias of uBuffer[0]
            byte savePixel = vBuffer.get(1);
            // Writing the inverted byte into V[1] and seeing U[0] change proves both buffers share
            // memory; the original byte is restored afterwards either way.
            byte mutePixel = (byte) ~savePixel;
            try {
                vBuffer.put(1, mutePixel);
                if (uBuffer.get(0) == mutePixel) {
                    // the buffers overlap, restore the pixel
                    vBuffer.put(1, savePixel);
                    ((Buffer) vBuffer).position(0);
                    ((Buffer) uBuffer).position(0);
                    // In the shared layout V[0] followed by all of U already forms the complete
                    // V,U sequence, so two bulk copies replace the per-pixel loop.
                    vBuffer.get(nv21, ySize, 1);
                    uBuffer.get(nv21, ySize + 1, uBuffer.remaining());

                    return nv21; // shortcut
                }
            } catch (ReadOnlyBufferException ex) {
                // unfortunately, we cannot check if vBuffer and uBuffer overlap
            }

            // unfortunately, the check failed. We must save U and V pixel by pixel
            if (!vBuffer.isReadOnly()) {
                vBuffer.put(1, savePixel);
            }
        }

        // other optimizations could check if (pixelStride == 1) or (pixelStride == 2),
        // but performance gain would be less significant

        for (int row = 0; row < imageProxy.getHeight() / 2; row++) {
            for (int col = 0; col < imageProxy.getWidth() / 2; col++) {
                // Chroma sample (row, col) sits at col*pixelStride + row*rowStride in both planes;
                // V is written before U to keep NV21 order.
                int vuPos = col * pixelStride + row * rowStride;
                nv21[pos++] = vBuffer.get(vuPos);
                nv21[pos++] = uBuffer.get(vuPos);
            }
        }
        return nv21;
    }


    /**
     * Decodes one NV21 frame, notifies the listener of success or failure, and returns true only
     * when a non-empty text was found.
     */
    private boolean decodeFrame(byte[] data, int width, int height) {
        long t1 = System.currentTimeMillis();
        byte[] decodeData = data;

        // previewRect's vertical axis runs along the frame width, so its top becomes the
        // horizontal crop offset and its height bounds the crop width.
        if (frameCropEnabled && previewRect != null) {
            // crop the frame to the preview rect plus a margin on each side
            int margin = ScreenAdapter.dpToPx(AppContext.getContext(), 10.0F);
            // Example with a 30 px margin on a 1280x720 frame and a 400x400 rect at top 200, left
            // 160: both crop sizes become 460, offsets are 30, and the crop starts at (170, 130).
            int decodeHeight = Math.min(width, margin + margin + previewRect.height());
            int decodeWidth = Math.min(height, margin + margin + previewRect.width());
            // When the padded size is clamped to the full frame dimension, the offset centers the
            // rect instead of using the margin.
            int offsetLR = decodeWidth == height ? (height - previewRect.width()) / 2 : margin;
            int offsetTB = decodeHeight == width ? (width - previewRect.height()) / 2 : margin;
            decodeData = YuvConverter.cropNv21(data, width, height,
                    previewRect.top - offsetTB,
                    previewRect.left - offsetLR,
                    decodeHeight, decodeWidth);
            // Decoded dimensions are rounded down to a multiple of 4, e.g. 462 becomes 460.
            width = decodeHeight / 4 * 4;
            height = decodeWidth / 4 * 4;
        }

        DecodeResult result;
        try {
            // Any decoder throwable is logged and reported, and the frame is treated as a failure.
            result = decodeManager.decode(decodeData, width, height, this);
        } catch (Throwable e) {
            OcrLog.error("algorithm decode exception:" + (e != null ? e.toString() : "null"));
            ErrorReporter2.reportError("imageDecodeError", e.getMessage());
            result = null;
        }
        OcrLog.info("time_record:decode cost:" + (System.currentTimeMillis() - t1));
        t1 = System.currentTimeMillis();
        String resultText = null;
        String resultFormat = null;
        if (result != null && !TextUtils.isEmpty(result.text)) {
            resultText = result.text;
            resultFormat = result.barcodeFormat;
        }

        if (resultText != null) {
            Log.debug("TmsOcr_CommonScanAnalyzer", "Found barcode (%s ms):%s,format = %s,", System.currentTimeMillis() - t1, resultText, resultFormat);
            String code = resultText;
            String format = TextUtils.isEmpty(resultFormat) ? "unknown" : resultFormat;
            if (callback != null) {
                callback.onScanSuccess(code, format, decodeData, width, height, decodeManager.getAlgorithmInfos());
            }
            return true;
        } else {
            Log.debug("TmsOcr_CommonScanAnalyzer", "failed");
            if (callback != null) {
                callback.onScanFailed(decodeData, width, height, resultFormat != null, decodeManager.getAlgorithmInfos());
            }
            return false;
        }
    }

    /**
     * Forwards point lists that DecodeManager reports through this callback, since decodeFrame
     * passes this instance into decode.
     */
    @Override
    public void onPointsReady(List<float[]> points) {
        if (callback != null) {
            this.callback.onPointsDetected(points);
        }
    }

    boolean firstFrameLogged = false;

    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        if (!firstFrameLogged) {
            firstFrameLogged = true;
            Log.info("ScanLaunchCameraConsume", "analyze first frame");
        }

        // In one-shot mode a previous success, or an explicit stop, skips decoding, but the frame
        // is still closed below.
        if ((lastDecoded && !continuous) || stopped) {
            Log.info("TmsOcr_CommonScanAnalyzer", "analyzer %b,%b,%b,%d,%d", lastDecoded, continuous, stopped, imageProxy.getWidth(), imageProxy.getHeight());
        } else {
            try {
                byte[] data = toNv21(imageProxy);
                byte[] decodeData = data;
                int decodeHeight = imageProxy.getHeight();
                final Rect cropRect = imageProxy.getCropRect();
                int decodeWidth = imageProxy.getWidth();
                // Image crop-rect cropping applies only when frame cropping is off, so a frame is
                // never cropped twice.
                if (cropEnabled && cropRect.width() > 0 && cropRect.height() > 0 && !frameCropEnabled) {
                    byte[] cropData = YuvConverter.cropNv21(data, imageProxy.getWidth(), imageProxy.getHeight(),
                            imageProxy.getCropRect().left,
                            imageProxy.getCropRect().top,
                            imageProxy.getCropRect().width(),
                            imageProxy.getCropRect().height());
                    decodeData = cropData;
                    CameraSessionHolder.getInstance().getSizeConfig().setFrameSize(imageProxy.getCropRect().width(), imageProxy.getCropRect().height());
                    // The preview rect is computed only on the first processed frame, after the
                    // frame size has been stored in the shared size config.
                    updatePreviewRect(false, imageProxy);
                    decodeWidth = imageProxy.getCropRect().width();
                    decodeHeight = imageProxy.getCropRect().height();
                    // Width and height are rounded down to multiples of 4, e.g. 1001 becomes 1000.
                    if (decodeWidth % 4 != 0) {
                        decodeWidth = decodeWidth / 4 * 4;
                    }

                    if (decodeHeight % 4 != 0) {
                        decodeHeight = decodeHeight / 4 * 4;
                    }

                    lastDecoded = decodeFrame(decodeData, decodeWidth, decodeHeight);
                } else {
                    CameraSessionHolder.getInstance().getSizeConfig().setFrameSize(imageProxy.getWidth(), imageProxy.getHeight());
                    updatePreviewRect(false, imageProxy);
                    lastDecoded = decodeFrame(decodeData, decodeWidth, decodeHeight);
                }
            } catch (Throwable e) {
                Log.error("TmsOcr_CommonScanAnalyzer", "analyze exception:" + e.toString());
                ErrorReporter2.reportError("imageAnalyzeError", e.getMessage());
            }
        }
        // Closing every frame, including skipped and failed ones, lets the camera deliver the next
        // image.
        imageProxy.close();
    }

    /**
     * Clears the one-shot success flag so analyze accepts frames again; a stop set by setStopped
     * stays in effect.
     */
    public void resumeScan() {
        Log.info("TmsOcr_CommonScanAnalyzer", "continueScan");
        lastDecoded = false;
    }

    public void release() {
        setStopped(true);
        if (decodeManager != null) {
            decodeManager.destroy();
        }
    }

    /**
     * Maps frameRect into frame coordinates and caches it in previewRect; later calls do nothing
     * unless force is true.
     */
    public void updatePreviewRect(boolean force, @NonNull ImageProxy imageProxy) {
        if (previewRect == null || force) {
            CameraSizeConfig sizeConfig = CameraSessionHolder.getInstance().getSizeConfig();
            Rect decodeFrameRect = new Rect(frameRect);
            Point previewSize = sizeConfig.getPreviewSize();
            Point cameraSize = sizeConfig.getCameraSize();
            final Rect cropRect = imageProxy.getCropRect();
            if (cropEnabled && cropRect.width() > 0 && cropRect.height() > 0) {
                // Only the origin is scaled here; width and height keep frameRect's size.
                // cropRect.height() - cropRect.bottom equals -cropRect.top, so with scale 0.5,
                // left 100 and crop top 40 the new left is 10.
                float scale = previewSize.y / (float) cameraSize.x;
                int decodeWidth =  decodeFrameRect.width();
                int decodeHeight = decodeFrameRect.height();
                decodeFrameRect.left = (int) (decodeFrameRect.left * scale) + cropRect.height() - cropRect.bottom;
                decodeFrameRect.right = decodeFrameRect.left  + decodeWidth;
                decodeFrameRect.top = (int) (decodeFrameRect.top * scale) + cropRect.left;
                decodeFrameRect.bottom = decodeFrameRect.top  + decodeHeight;
            } else {
                // Horizontal edges scale by previewSize.y/cameraSize.x and vertical edges by
                // previewSize.x/cameraSize.y, multiplying before the integer division:
                // 300*720/1080 gives 200.
                decodeFrameRect.left = (decodeFrameRect.left * previewSize.y / cameraSize.x);
                decodeFrameRect.right = (decodeFrameRect.right * previewSize.y / cameraSize.x);
                decodeFrameRect.top = (decodeFrameRect.top * previewSize.x / cameraSize.y);
                decodeFrameRect.bottom = (decodeFrameRect.bottom * previewSize.x / cameraSize.y);
            }
            previewRect = decodeFrameRect;
        }
    }

    public void setStopped(boolean stopped) {
        Log.info("TmsOcr_CommonScanAnalyzer", "setStop %b", stopped);
        this.stopped = stopped;
    }

    /**
     * True only while no success is pending and the analyzer is not stopped; the continuous flag
     * is not consulted.
     */
    public boolean canScan() {
        return !lastDecoded && !stopped;
    }

    boolean hasValidFrameRect() {
        return frameRect.width() > 0 && frameRect.height() > 0;
    }
}
