/*
 * Runs card and text OCR through an AiDetector. detectWithParams initializes the model for an OCR
 * type and publishes the resulting native session. detect turns a cropped image into input frames,
 * runs the detector and parses its packed output buffer into validated identity results, while
 * configure forwards a media type to the published session. isSupported answers availability with
 * a blocking trial initialization. Along the way an OcrReporter receives the scene tag, type,
 * versions and configuration tags, and bank-card tuning values from an A/B string and a service
 * experiment are pushed into the session; release drops both detector and session, and only
 * getDetector recreates the detector.
 */
package xmg.mobilebase.almighty.ai_biz.ocr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import log.Logger;

import ocr.model.CroppedOcrInput;
import ocr.model.IdentityResult;
import ocr.model.OcrResult;

import config.model.ConfigMap;

import frame.ByteArrayFrame;
import frame.ByteBufferFrame;
import frame.FlaggedFrame;
import frame.Frame;

import almighty.ai.AiDetector;
import almighty.host.AlmightyHost;

import app.entry.EntrySource;

import xmg.mobilebase.almighty.ai.AiRequest;

import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCallback;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.bean.AlmightyImageType;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.almighty.ocr.AlmightyOcrDetector;
import xmg.mobilebase.ai.interfaces.ocr.bean.ImageType;
import xmg.mobilebase.ai.interfaces.ocr.bean.MediaType;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrStatus;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrType;
import xmg.mobilebase.almighty.service.ai.AlmightyAiService;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;

/*
 * AlmightyOcrDetectIdentityImpl
 */
public class IdentityOcrDetectImpl extends AlmightyOcrDetector implements OcrReporter.OcrReportListener {
    /**
     * Reused for every request's param frame: its 16 bytes hold the four crop-rect ints written in
     * buildInput, and its heap backing array is what OcrSessionJni.feedInput hands to native code.
     */
    @NonNull
    ByteBuffer paramBuffer = ByteBuffer.allocate(16);

    private static final List<String> commonModelFiles = Arrays.asList(
            "frame_general.net",
            "frame_bank_card.net",
            "rect.net",
            "frame_general.weight",
            "frame_bank_card.weight",
            "rect.weight",
            "label.txt");
    private static final List<String> generalModelFiles = Arrays.asList(
            "frame_general.net",
            "rec_general.net",
            "rect.net",
            "blur.net",
            "frame_general.weight",
            "rec_general.weight",
            "rect.weight",
            "blur.weight");
    private static final List<String> bankCardModelFiles = Arrays.asList(
            "frame_bank_card.net",
            "rec_bank_card.net",
            "rect.net",
            "blur.net",
            "frame_bank_card.weight",
            "rec_bank_card.weight",
            "rect.weight",
            "blur.weight");
    private static final List<String> singleModelFiles = Arrays.asList("model.net", "model.weight");
    private static final List<String> sessionNames = Arrays.asList("yuv", "pnn", "almighty_ai_biz");
    /**
     * Set only at the end of a successful initialization callback in detectWithParams and cleared
     * by release; volatile so detectWithParams and configure on other threads see the latest
     * value. Non-null means initialization finished and later detectWithParams calls
     * short-circuit.
     */
    private volatile OcrSessionJni session;
    private OcrReporter reporter = new OcrReporter();
    /**
     * Set from an A/B flag on each initialization; while false, buildResult never sets the
     * reporter's scene tag.
     */
    private boolean reportEnabled = false;

    private AiDetector aiDetector;
    /**
     * Consulted first in isSupported; false or an exception makes the type unsupported before the
     * detector is touched.
     */
    private final Callable<Boolean> readyChecker;

    /**
     * Creates the detector eagerly and registers this instance as the reporter's listener.
     */
    public IdentityOcrDetectImpl(@NonNull Callable<Boolean> readyChecker) {
        super();
        aiDetector = AiDetector.create();
        this.readyChecker = readyChecker;
        reporter.setListener(this);
    }

    /**
     * status is always set; results stays null when parsing stopped before a list was returned.
     */
    private static class ParseResult {
        OcrStatus status;
        List<OcrResult> results;

        public ParseResult(OcrStatus result) {
            this.status = result;
        }

        public ParseResult(OcrStatus result, List<OcrResult> results) {
            this.status = result;
            this.results = results;
        }
    }

    /**
     * Turns the detector's entries into an IdentityResult, keeping the parsed status even when the
     * card fields are dropped. Only the "out" entry is read; without it the status stays
     * NO_RESULT. One result is treated as an ID alone, two as ID plus name, and any other count
     * yields an empty result. The ID text must be exactly 18 characters and the name 2 to 6, so a
     * 17-character ID or a 7-character name empties the result.
     */
    @NonNull
    private IdentityResult buildResult(Map<String, Frame> output) {
        OcrStatus status = OcrStatus.NO_RESULT;
        ParseResult r;
        IdentityResult result;
        if (output == null) {
            return new IdentityResult(status, null, null);
        }
        Frame outData = output.get("out");
        List<OcrResult> cardList = null;
        if (outData != null) {
            r = parseOutput(outData);
            cardList = r.results;
            status = r.status;
        }
        if (cardList == null || cardList.isEmpty()) {
            return new IdentityResult(status, null, null);
        }

        // Index 1 and index 0 go to the constructor and validation then goes through getId and
        // getName, so the checks follow whichever result the constructor places in each slot.
        if (cardList.size() == 2) {
            result = new IdentityResult(status, cardList.get(1), cardList.get(0));
            OcrResult id = result.getId();
            if (id == null) return new IdentityResult(status, null, null);
            String idS = id.getText();
            if (idS == null) return new IdentityResult(status, null, null);
            if (idS.length() != 18) return new IdentityResult(status, null, null);
            OcrResult name = result.getName();
            if (name == null) return new IdentityResult(status, null, null);
            String nameS = name.getText();
            if (nameS == null) return new IdentityResult(status, null, null);
            int len = nameS.length();
            if (len < 2 || len > 6) return new IdentityResult(status, null, null);
            // Set only after every check passed; the tag is the ID text, a newline, then the name
            // text.
            if (reportEnabled) reporter.setSceneTag(idS + "\n" + nameS);
        } else if (cardList.size() == 1) {
            result = new IdentityResult(status, null, cardList.get(0));
            OcrResult id = result.getId();
            if (id == null) return new IdentityResult(status, null, null);
            String idS = id.getText();
            if (idS == null) return new IdentityResult(status, null, null);
            if (idS.length() != 18) return new IdentityResult(status, null, null);
            if (reportEnabled) reporter.setSceneTag(idS);
        } else {
            return new IdentityResult(status, null, null);
        }

        return result;
    }


    /**
     * Marks the reporter's start for this request, then builds the two frames the detector
     * consumes: "input" with the image bytes and "param" with the crop rectangle. Shapes are {1,
     * channels, height, width}: 4 channels for RGBA, 3 for the two YUV layouts (flagged with the
     * image type and rotation), and 1 for any other type.
     */
    private ConfigMap buildInput(@NonNull CroppedOcrInput image) {
        reporter.markStart();
        ImageType imageType = image.getImageType();
        int height = image.getHeight();
        int width = image.getWidth();
        Map<String, Frame> frames = new HashMap<>();

        // frame
        switch (imageType) {
            case RGBA:
                Logger.debugFormat("AlmightyOcrDetectIdentityImpl", "data length =%d ,  height = %d, width = %d ", image.getImageData().length, height, width);
                frames.put("input", new ByteArrayFrame(image.getImageData(), new int[]{1, 4, height, width}, 4));
                break;
            case YUV_I420:
                frames.put("input", new FlaggedFrame(image.getImageData(), new int[]{1, 3, height, width}, AlmightyImageType.YUV_I420.getValue(), image.getRotation(), false, true));
                break;
            case YUV_NV21:
                frames.put("input", new FlaggedFrame(image.getImageData(), new int[]{1, 3, height, width}, AlmightyImageType.YUV_NV21.getValue(), image.getRotation(), false, true));
                break;
            default:
                frames.put("input", new ByteArrayFrame(image.getImageData(), new int[]{1, 1, height, width}, 4));
        }

        // param frame
        Rect rect = image.getCropFrame();
        // Native byte order is set before writing so native code reads the ints as written;
        // clear() resets the shared buffer so each call overwrites the same 16 bytes.
        paramBuffer.order(ByteOrder.nativeOrder());
        paramBuffer.clear();
        // Written in the order left, right, bottom, top; whatever reads the param frame must use
        // this order.
        paramBuffer.putInt(rect.left);
        paramBuffer.putInt(rect.right);
        paramBuffer.putInt(rect.bottom);
        paramBuffer.putInt(rect.top);
        frames.put("param", new ByteBufferFrame(paramBuffer, new int[]{1, 1, 1, 4}, 6));
        return new ConfigMap(frames);
    }

    /**
     * Builds the JSON string {"ocrType": value}; any exception while building, including a null
     * ocrType being dereferenced, is logged and yields null, which detectWithParams then sets as
     * the request param.
     */
    @Nullable
    public static String generateParam(OcrType ocrType) {
        JSONObject object = new JSONObject();
        try {
            object.put("ocrType", ocrType.value);
        } catch (Exception e) {
            Logger.warn("AlmightyOcrDetectIdentityImpl", "generateParam, invalid ocrType:" + ocrType);
            return null;
        }
        return object.toString();
    }

    /**
     * Synchronized lazy creation: after release has nulled the field, the next caller here gets a
     * fresh detector, and concurrent callers of this method share one instance.
     */
    @Nullable
    private synchronized AiDetector getDetector() {
        if (aiDetector == null) {
            aiDetector = AiDetector.create();
        }
        return aiDetector;
    }

    /**
     * Acts only when a detector exists; clearing session too means the next detectWithParams
     * initializes again instead of short-circuiting.
     */
    @Override
    public void release() {
        AiDetector detector = this.aiDetector;
        if (detector != null) {
            detector.release();
            aiDetector = null;
            session = null;
        }
    }

    /**
     * Reads the field directly rather than through getDetector, so after release it hands null to
     * the callback instead of recreating the detector. The result is built and delivered from
     * inside the detector's callback.
     */
    @Override
    public void detect(@NonNull CroppedOcrInput input, @NonNull final AlmightyCallback<IdentityResult> callback) {
        AiDetector detector = this.aiDetector;
        if (detector == null) {
            Logger.warn("AlmightyOcrDetectIdentityImpl", "detectIdentity, ai Detector is null");
            invokeCallback(callback, null);
            return;
        }
        detector.detect(buildInput(input), new AlmightyCallback<EntrySource>() {
            @Override
            public void callback(@NonNull EntrySource value) {
                Map<String, Frame> entries = value.getEntries();
                invokeCallback(callback, buildResult(entries));
            }
        });
    }

    /**
     * Maps each supported OCR type to its model id; any other type gets an empty string, which
     * detectWithParams and isSupported treat as unsupported.
     */
    private String getModelId(OcrType ocrType) {
        if (ocrType == OcrType.BANK_CARD) {
            return "bank_card";
        }
        if (ocrType == OcrType.IDENTITY) {
            return "identity_card";
        } else if (ocrType == OcrType.CODE_DETECT) {
            return "code_detect";
        } else if (ocrType == OcrType.GENERAL) {
            return "wallet_ocr";
        }
        return "";
    }

    /**
     * Sent with the model id in the request. -1 marks an unsupported type.
     */
    private int getMiniVersion(OcrType ocrType) {
        if (ocrType == OcrType.BANK_CARD) {
            return 14;
        }
        if (ocrType == OcrType.IDENTITY) {
            return 9;
        } else if (ocrType == OcrType.CODE_DETECT) {
            return 3;
        } else if (ocrType == OcrType.GENERAL) {
            return 3;
        }
        return -1;
    }

    /**
     * Decodes the packed result buffer from its current position in the buffer's own byte order:
     * an int status (also recorded by the reporter), an int entry count, then per entry four box
     * ints (left, top, width, height), segment width and height, a byte length and that many image
     * bytes, a text length, an aligned length, the text bytes and padding up to the aligned
     * length. A count of zero or less returns just the status.
     */
    @SuppressLint("LongLogTag")
    @NonNull
    private ParseResult parseOutput(@Nullable Frame data) {
        if (data == null) {
            return new ParseResult(OcrStatus.NO_RESULT);
        }
        ByteBuffer buffer = data.getData();
        if (buffer == null) {
            return new ParseResult(OcrStatus.NO_RESULT);
        }
        if (buffer.limit() < 4) {
            return new ParseResult(OcrStatus.NO_RESULT);
        }
        int retStatus = buffer.getInt();
        reporter.recordEvent(retStatus);
        OcrStatus status = OcrStatus.valueOf(retStatus);
        int outputCnt = buffer.getInt();

        if (outputCnt <= 0) {
            return new ParseResult(status);
        }

        List<OcrResult> cardList = new ArrayList<>();
        for (int i = 0; i < outputCnt; i++) {
            int boxLeft = buffer.getInt();
            int boxTop = buffer.getInt();
            int boxWidth = buffer.getInt();
            int boxHeight = buffer.getInt();

            int segWidth = buffer.getInt();
            int segHeight = buffer.getInt();

            int dataLen = buffer.getInt();

            // A segment shorter than width*height bytes abandons the whole parse, discarding
            // entries already collected and keeping only the status.
            if (dataLen < segWidth * segHeight) {
                Logger.warn("AlmightyOcrDetectIdentityImpl", "ocr data size not match");
                return new ParseResult(status);
            }

            byte[] segData = new byte[dataLen];
            buffer.get(segData);
            int length = buffer.getInt();
            int lengthAligned = buffer.getInt();
            byte[] lengthData = new byte[length];
            buffer.get(lengthData);

            // Decoded with the platform default charset. Padding after the text is still consumed
            // so the next entry's ints line up; for example length 5 with aligned length 8 skips 3
            // bytes.
            String text = new String(lengthData);
            if (lengthAligned > length) {
                lengthData = new byte[lengthAligned - length];
                buffer.get(lengthData); //read rear padding
            }
            // Entries with empty text are dropped after their bytes are consumed. The box goes
            // from width and height to corners: left 10, top 20, width 100, height 30 becomes
            // Rect(10, 20, 110, 50).
            if (!TextUtils.isEmpty(text)) {
                Bitmap bitmapData = Bitmap.createBitmap(segWidth, segHeight, Bitmap.Config.ARGB_8888);
                ByteBuffer dataBuffer = ByteBuffer.wrap(segData);
                dataBuffer.rewind();
                bitmapData.copyPixelsFromBuffer(dataBuffer);
                Logger.debug("AlmightyOcrDetectIdentityImpl", "parseIdentityResultData: obtain bitmap");
                cardList.add(new OcrResult(text, new Rect(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight), bitmapData));
            }
        }

        return new ParseResult(status, cardList);
    }

    /**
     * Initializes only once: a published session short-circuits with SUCCESS. Otherwise it fills
     * the request's model id, version and param, then initializes asynchronously.
     */
    @Override
    public void detectWithParams(
            @NonNull Context context,
            @NonNull final OcrType type,
            @NonNull AiRequest params,
            @NonNull final AlmightyCompleteCallback<AlmightyAiCode> callback) {
        // Used both for the async initialization and for the service lookup inside its callback.
        final Context appContext = context.getApplicationContext();
        // The session is published only after a fully successful callback, so a call made while an
        // earlier initialization is still running finds it null and starts another.
        if (session != null) {
            Logger.warn("AlmightyOcrDetectIdentityImpl", "initAndWait, already init");
            invokeCallback(callback, AlmightyAiCode.SUCCESS);
            return;
        }

        final String modelId = getModelId(type);
        final int miniVersion = getMiniVersion(type);
        // Both lookups must succeed; an unmapped type yields "" and -1 and reports
        // MODEL_NOT_FOUND.
        if (modelId.isEmpty() || miniVersion < 0) {
            Logger.warn("AlmightyOcrDetectIdentityImpl", "initAndWait, miniVersion is " + miniVersion + " modeID is empty");
            invokeCallback(callback, AlmightyAiCode.MODEL_NOT_FOUND);
            return;
        }

        // The caller's request object is filled in place before being passed to the detector.
        params.setModelId(modelId);
        params.setMinVersion(miniVersion);
        params.setParam(generateParam(type));

        AiDetector detector = getDetector();
        if (detector == null) {
            Logger.warn("AlmightyOcrDetectIdentityImpl", "initAndWait, detector is null");
            invokeCallback(callback, AlmightyAiCode.PLUGIN_AI_NOT_START);
            return;
        }

        detector.initializeAsync(appContext, params, new AlmightyCompleteCallback<AlmightyAiStatus>(){
            @SuppressLint("RestrictedApi")
            @Override
            public void callback(@NonNull AlmightyAiStatus value) {
                // Any non-SUCCESS init code is reported as UNKNOWN_ERROR; on this and every later
                // early return the session stays unpublished, so a later call retries.
                if (value.code != AlmightyAiCode.SUCCESS) {
                    Logger.warn("AlmightyOcrDetectIdentityImpl", "detector init failed");
                    invokeCallback(callback, AlmightyAiCode.UNKNOWN_ERROR);
                    return;
                }

                // The cast requires the detector's JNI object to be an OcrSessionJni; any other
                // type throws ClassCastException here.
                final OcrSessionJni session = (OcrSessionJni) detector.getAiJni();
                if (session == null) {
                    invokeCallback(callback, AlmightyAiCode.NOT_INIT);
                    return;
                }

                reporter.setType(type);

                AlmightyHost host = AlmightyInstance.getInstance();
                if (host == null) {
                    invokeCallback(callback, AlmightyAiCode.UNKNOWN_ERROR);
                    return;
                }
                AlmightyConfigSystem configSystem = host.getConfigSystem();
                // Bank-card tuning is applied twice, first from this A/B string and then from the
                // service's sub-component experiment, so experiment values are set after the A/B
                // ones; both calls do nothing for other types.
                String abTestResult = configSystem.getAbTestString("Android.almighty.bankcard_blur", "");
                setBankcardConfig(session, abTestResult, type);
                // Re-read on every initialization; it gates whether buildResult sets the
                // reporter's scene tag.
                reportEnabled = configSystem.isHitTest("ab_almighty_ocr_report_card_5760", false);

                AlmightyAiService service = AlmightyInstance.getService(appContext, AlmightyAiService.class);
                if (service == null) {
                    Logger.warn("AlmightyOcrDetectIdentityImpl", "initAndWait, ai service is null");
                    invokeCallback(callback, AlmightyAiCode.PLUGIN_AI_NOT_START);
                    return;
                }

                final String experiment = service.getSubComponentExperiment(modelId);
                setBankcardConfig(session, experiment, type);

                // Reporter versions and the module version are filled from the live session before
                // it is published and SUCCESS is returned.
                reporter.setModelVersion(session.getModelVersion());
                reporter.setFrameworkVersion(1);
                String moduleVersion = session.getConfigString("ocr_module_version");
                reporter.putExtra("ModuleVersion", moduleVersion);
                // Publishing last means a non-null session implies configuration and reporter
                // setup already ran.
                IdentityOcrDetectImpl.this.session = session;
                invokeCallback(callback, value.code);
            }

            // Completion is forwarded regardless of which result the callback above delivered.
            @Override
            public void onComplete()
            {
                callback.onComplete();
            }
        });
    }

    /**
     * Applies a JSON object of bank-card settings and does nothing for other types or a null or
     * empty string. ConfigureTag and SecondConfigureTag go to the reporter as ints (optInt gives 0
     * for non-numeric values); every other key goes to the session as a float, with optDouble
     * giving NaN for non-numeric values. For example {"ConfigureTag": 2, "k": 0.5} sets the
     * reporter tag to 2 and calls setConfigValue(BANK_CARD, "k", 0.5f). Malformed JSON fails in
     * the constructor, so it is logged and nothing is applied.
     */
    private void setBankcardConfig(OcrSessionJni session, String bankcardJson, OcrType type) {
        if (bankcardJson == null || bankcardJson.isEmpty() || type != OcrType.BANK_CARD) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(bankcardJson);
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                if (key.equals("ConfigureTag")) {
                    int configureTag = jsonObject.optInt(key);
                    reporter.setConfigureTag(configureTag);
                    continue;
                }
                if (key.equals("SecondConfigureTag")) {
                    int secondConfigureTag = jsonObject.optInt(key);
                    reporter.setSecondConfigureTag(secondConfigureTag);
                    continue;
                }
                // normal values
                float value = (float) jsonObject.optDouble(key);
                // Stops at the first ordinary key when no session is given, leaving the remaining
                // keys unapplied.
                if (session == null) {
                    Logger.info("AlmightyOcrDetectIdentityImpl", "setBankcardConfig, mOcrSessionJni is null");
                    return;
                }
                if (!TextUtils.isEmpty(key)) {
                    session.setConfigValue(type, key, value);
                }
            }
        } catch (JSONException e) {
            Logger.error("AlmightyOcrDetectIdentityImpl", "setConfig: parse ab cfg ", e);
        }
    }

    /**
     * Answers availability by initializing the detector in realtime mode with the type's model id
     * and minimum version, then blocking on a latch until the init callback fires. Only the model
     * id is checked, since getMiniVersion maps the same types and so a mapped id always has a
     * non-negative version.
     */
    @Override
    public boolean isSupported(@NonNull Context context, OcrType ocrType) {
        try {
            if (!readyChecker.call()) {
                Logger.warn("AlmightyOcrDetectIdentityImpl", "isAvailable, ai runtime not ready");
                return false;
            }
        } catch (Exception e) {
            Logger.logThrowable("AlmightyOcrDetectIdentityImpl", "isAvailable readyChecker", e);
            return false;
        }
        AiDetector aiDetector = getDetector();
        if (aiDetector == null) {
            Logger.warn("AlmightyOcrDetectIdentityImpl", "isAvailable, detector is null");
            return false;
        }

        String modelId = getModelId(ocrType);
        if (TextUtils.isEmpty(modelId)) {
            Logger.warn("AlmightyOcrDetectIdentityImpl", "isAvailable, modeID is null, ocrType:" + ocrType);
            return false;
        }

        int miniVersion = getMiniVersion(ocrType);
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand its result back, and the latch's
        // countDown/await pair makes that write visible once await returns.
        final boolean available[] = new boolean[1];

        aiDetector.initialize(
                context,
                AiRequest.build(modelId, miniVersion, null, null, 0, AiMode.REALTIME, null),
                new AlmightyCallback<AlmightyAiStatus>() {
                    @Override
                    public void callback(@NonNull AlmightyAiStatus value) {
                        available[0] = value.code == AlmightyAiCode.SUCCESS;
                        latch.countDown();
                    }
                });

        // The await has no timeout, so the calling thread waits as long as the callback takes; an
        // interrupted wait is logged and returns whatever available[0] holds, false if the
        // callback has not run.
        try {
            latch.await();
        } catch (Exception e) {
            Logger.logThrowable("AlmightyOcrDetectIdentityImpl", "isAvailable latch await", e);
        }

        return available[0];
    }

    /**
     * Does nothing until detectWithParams has published a session; otherwise the media type is
     * applied on the detector's executor, so the change may not yet be in effect when this
     * returns.
     */
    @Override
    public void configure(final MediaType mediaType) {
        AiDetector detector = this.aiDetector;
        final OcrSessionJni jni = this.session;
        if (detector == null || jni == null) {
            Logger.debug("AlmightyOcrDetectIdentityImpl", "setMediaType, session is null");
            return;
        }
        detector.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                jni.applyMediaType(mediaType);
            }
        });
    }

    /**
     * Delivery used for both plain and complete callbacks; a null callback drops the value.
     */
    private <T> void invokeCallback(@Nullable AlmightyCallback<T> callback, T value) {
        if (callback == null) {
            return;
        }
        callback.callback(value);
    }
}
