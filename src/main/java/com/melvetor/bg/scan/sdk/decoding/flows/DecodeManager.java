/*
 * Decodes one image buffer with a main algorithm and, when that gives no text, with a sub
 * algorithm. The pair is picked once at construction. A multi-result algorithm from the device
 * feature becomes the main when one exists, and the local chain of single decoders is then the
 * sub, or an empty decoder if a remote flag turns it off. create builds that local chain from a
 * ZXing reader set to the requested formats, plus an optional device decoder. Each decode fills
 * the shared AlgorithmInfos with texts and first-hit times, and may forward detected corner points
 * through a callback.
 */
package com.melvetor.bg.scan.sdk.decoding.flows;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import barcode.format.BarcodeFormats;

import app.yuv.DecodeResult;
import app.yuv.MultiResultOcrAlgorithm;
import app.yuv.SingleResultOcrAlgorithm;

import decoder.DecoderChain;
import decoder.EmptyDecoder;
import decoder.ZxingDecoder;

import barcode.format.BarcodeFormats;

import app.screen.ScreenAdapter;

import com.melvetor.bg.devicefeatureapi.DeviceFeatureManager;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.ocr.AlgorithmResult;
import com.melvetor.bg.ocr.OcrLog;
import com.melvetor.bg.scan.sdk.uploadscan.UploadExecutorInstance;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class DecodeManager {
    /**
     * Receives the point arrays of every result that had exactly eight values, already scaled by
     * ScreenAdapter.
     */
    public interface PointsCallback {
        void onPointsReady(List<float[]> points);
    }

    /**
     * Record for one algorithm. firstDecodeTime and firstOcrTime are currentTimeMillis timestamps,
     * and zero or less means not yet set.
     */
    public static class AlgorithmInfo implements Serializable {
        private static final long serialVersionUID = 5714966478686462930L;
        public String name;
        public String text;
        public HashMap<Integer, String> ocrTexts = new HashMap<>();
        public long firstDecodeTime;
        public long firstOcrTime;
        public boolean returnAsSoon = false;
    }

    public static class AlgorithmInfos implements Serializable {
        private static final long serialVersionUID = -6104477791117908271L;
        public AlgorithmInfo main;
        public AlgorithmInfo sub;
    }

    private final MultiResultOcrAlgorithm mainAlgorithm;
    private final MultiResultOcrAlgorithm subAlgorithm;
    @Nullable
    private final DecoderChain localDecoder;
    private final AlgorithmInfos algorithmInfos;
    /**
     * Integer format codes passed to every recognizeMulti call; an empty array when none were
     * given.
     */
    private final int[] decodeFormats;

    public DecodeManager(List<SingleResultOcrAlgorithm> localDecoders, List<Integer> decodeFormats) {
        this(localDecoders, decodeFormats, false);
    }

    /**
     * A null types list is treated as empty.
     */
    public static DecodeManager create(List<Integer> types, String charset) {
        if (types == null) {
            types = new ArrayList<>();
        }
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        // 解码的参数
        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        // An empty type list, or the remote flag scan.all_decode_format (default off), switches
        // ZXing to every 1D, QR and Data Matrix format.
        if (types.size() == 0 || ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.all_decode_format", false)) {
            // This clears the caller's list, so the manager later gets an empty format array and
            // the device decoder receives an empty list.
            types.clear();
            decodeFormats = new Vector<>();
            decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
            decodeFormats.addAll(BarcodeFormats.QR_FORMATS);
            decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
        } else {
            for (Integer paramType : types) {
                // Codes with no ZXing mapping are left out of the hints but stay in types.
                BarcodeFormat format = BarcodeFormats.toBarcodeFormat(paramType);
                if (format != null) {
                    decodeFormats.add(format);
                }
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (charset != null) {
            hints.put(DecodeHintType.CHARACTER_SET, charset);
        }

        MultiFormatReader zxingDecodeReader = new MultiFormatReader();
        zxingDecodeReader.setHints(hints);
        List<SingleResultOcrAlgorithm> decoders = new ArrayList<>();
        decoders.add(new ZxingDecoder(zxingDecodeReader));
        // The device may add a second decoder, which sits after ZXing in the chain.
        SingleResultOcrAlgorithm decoder = DeviceFeatureManager.getInstance().getDeviceFeature().getFeatureZbarFlow(types);
        if (decoder != null) {
            decoders.add(decoder);
        }
        return new DecodeManager(decoders, types);
    }

    public DecodeManager(List<SingleResultOcrAlgorithm> localDecoders, List<Integer> decodeFormats, boolean firstReturn) {
        // The formats are copied into a primitive array; a null element in the list would throw
        // while unboxing.
        if (decodeFormats == null) {
            this.decodeFormats = new int[0];
        } else {
            this.decodeFormats = new int[decodeFormats.size()];
            for (int i = 0; i < decodeFormats.size(); i++) {
                this.decodeFormats[i] = decodeFormats.get(i);
            }
        }
        localDecoder = new DecoderChain();
        localDecoder.setDecoders(localDecoders);
        MultiResultOcrAlgorithm fNewAlgorithm = DeviceFeatureManager.getInstance().getDeviceFeature().getFeatureIAlgorithmFlow();
        if (fNewAlgorithm != null) {
            OcrLog.error("feature ialgorithm flow:" + fNewAlgorithm.getName());
            mainAlgorithm = fNewAlgorithm;
            // The remote flag defaults to on, which keeps the local chain as a fallback behind the
            // device algorithm.
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan_sub_algorithm_default", true)) {
                subAlgorithm = localDecoder;
            } else {
                subAlgorithm = new EmptyDecoder();
            }
        } else {
            OcrLog.error("feature ialgorithm flow null");
            mainAlgorithm = localDecoder;
            subAlgorithm = new EmptyDecoder();
        }
        algorithmInfos = new AlgorithmInfos();
        AlgorithmInfo mainInfo = new AlgorithmInfo();
        AlgorithmInfo subInfo = new AlgorithmInfo();
        algorithmInfos.main = mainInfo;
        algorithmInfos.sub = subInfo;
        algorithmInfos.main.name = mainAlgorithm.getName();
        algorithmInfos.sub.name = subAlgorithm.getName();
        OcrLog.error("decode use main:" + algorithmInfos.main.name + ",use sub:" + algorithmInfos.sub.name);
    }

    /**
     * Returns null when the algorithm is null or gives no results. Otherwise the result always
     * comes back, even when its text is empty. Callers must check the text, not just null.
     */
    private DecodeResult decodeWithAlgorithm(MultiResultOcrAlgorithm algorithm, byte[] data, int width, int height, boolean flowType, PointsCallback pointsCallback, boolean exactMode) {
        OcrLog.error("decode with exactMode " + exactMode);
        if (algorithm != null) {
            long decodeStart = System.currentTimeMillis();
            long start = System.currentTimeMillis();
            AlgorithmResult[] algorithmResults = algorithm.recognizeMulti(data, width, height, decodeFormats, exactMode);
            long cost = System.currentTimeMillis() - start;
            OcrLog.info("time_record:" + algorithm.getName() + " cost :" + cost);
            if (algorithmResults != null && algorithmResults.length > 0) {
                if (pointsCallback != null) {
                    List<float[]> allPoints = new ArrayList<>();
                    for (int i = 0; i < algorithmResults.length; i++) {
                        final AlgorithmResult result = algorithmResults[i];
                        // Only results with exactly eight point values are scaled in place and
                        // passed on; the callback still fires, possibly with an empty list,
                        // whenever any results came back.
                        if (result != null && result.points != null && result.points.length == 8) {
                            ScreenAdapter.scaleCoordinates(result.points, height, width);
                            allPoints.add(algorithmResults[i].points);
                        }
                    }
                    pointsCallback.onPointsReady(allPoints);
                }
                // flowType is the algorithm's isLoaded flag. The first hit records its start time
                // in the sub record whichever algorithm ran, and uploads that one frame. Later
                // hits skip this, because the time is then above zero.
                if (flowType) {
                    if (algorithmInfos.sub.firstDecodeTime <= 0) {
                        algorithmInfos.sub.firstDecodeTime = decodeStart;
                        UploadExecutorInstance.getInstance().uploadFrame(data, width, height);
                    }
                }
                StringBuilder ocrText = new StringBuilder();
                DecodeResult decodeResult = new DecodeResult();
                decodeResult.algorithmName = algorithm.getName();
                for (int i = 0; i < algorithmResults.length; i++) {
                    final AlgorithmResult result = algorithmResults[i];
                    if (result != null) {
                        OcrLog.info(algorithm.getName() + " loginfo is:" + result.logInfo);
                        if (!TextUtils.isEmpty(result.ocrText)) {
                            // Like firstDecodeTime, this is set only on the first result that has
                            // OCR text.
                            if (algorithmInfos.sub.firstOcrTime <= 0) {
                                algorithmInfos.sub.firstOcrTime = decodeStart;
                            }
                            ocrText.append(result.ocrText);
                        }
                        String decodeText = result.getText(false);
                        // The first result with non-empty text supplies both the text and the
                        // barcode format, and later texts are ignored. For results [empty, "A",
                        // "B"], the text is "A".
                        if (TextUtils.isEmpty(decodeResult.text)) {
                            decodeResult.barcodeFormat = result.barcodeFormat;
                            decodeResult.text = decodeText;
                        }
                    }
                }
                // OCR texts from all results are joined in order with no separator.
                decodeResult.ocrText = ocrText.toString();
                if (!TextUtils.isEmpty(decodeResult.text)) {
                    OcrLog.error("decodeResult is:" + decodeResult);
                }

                return decodeResult;
            }
        }
        return null;
    }

    public AlgorithmDecodeResult decodeWithFallback(byte[] data, int width, int height, PointsCallback pointsCallback, boolean exactMode) {
        {
            // A main result with text returns at once and marks returnAsSoon, so the sub algorithm
            // never runs for that frame.
            DecodeResult boofccvResult = decodeWithAlgorithm(mainAlgorithm, data, width, height, mainAlgorithm.isLoaded(), pointsCallback, exactMode);
            if (boofccvResult != null && !TextUtils.isEmpty(boofccvResult.text)) {
                AlgorithmDecodeResult result = new AlgorithmDecodeResult(boofccvResult);
                algorithmInfos.main.text = boofccvResult.text;
                algorithmInfos.main.returnAsSoon = true;
                return result;
            }

            String localText = "";
            DecodeResult localScanResult = decodeWithAlgorithm(subAlgorithm, data, width, height, subAlgorithm.isLoaded(), pointsCallback, exactMode);
            // When the main algorithm gave no text, a sub result with text becomes the answer and
            // is recorded in the sub info.
            AlgorithmDecodeResult result = null;
            if (boofccvResult != null && !TextUtils.isEmpty(boofccvResult.text)) {
                result = new AlgorithmDecodeResult(boofccvResult);
                algorithmInfos.main.text = boofccvResult.text;
                localText = localScanResult == null ? "" : localScanResult.text;
                algorithmInfos.sub.text = localText;
            } else if (localScanResult != null && !TextUtils.isEmpty(localScanResult.text)) {
                result = new AlgorithmDecodeResult(localScanResult);
                algorithmInfos.sub.text = localScanResult.text;
            }
            // If neither algorithm produced text, an empty result is returned instead of null.
            if (result == null) {
                result = new AlgorithmDecodeResult();
            }
            return result;
        }
    }

    public void destroy() {
        OcrLog.error("decode manager destroy");
        // The local chain may be serving as either main or sub, and clearing it affects both
        // roles.
        if (localDecoder != null) {
            localDecoder.clearDecoders();
        }
    }

    public AlgorithmDecodeResult decode(byte[] data, int width, int height, PointsCallback pointsCallback) {
        // Plain decode uses non-exact mode.
        return decodeWithFallback(data, width, height, pointsCallback, false);
    }

    public AlgorithmInfos getAlgorithmInfos() {
        // Returns the shared instance itself, which later decodes keep changing.
        return algorithmInfos;
    }

}
