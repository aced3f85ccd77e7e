/*
 * Runs identity-card OCR through one shared detector. init registers the detector class and the
 * identity_card model binding once per process. initAndWait creates the detector and asks it to
 * prepare the identity model, and its callback sets the ready flag that both detection paths
 * check. detectOnce chains initAndWait into a file decode and a detection, blocks the caller on a
 * one-count latch and then releases the detector, so each call prepares the model again.
 * detectBytes relies on an earlier successful initAndWait, and every outcome is wrapped in a
 * TmsIdentityResult with a fixed message for each failure.
 */
package app.idcard;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import xmg.mobilebase.almighty.ai.AiRequest;
import almighty.AlmightyInitializer;
import almighty.impl.AlmightyConfigSystemImpl;
import almighty.impl.AlmightyFileSystemImpl;
import almighty.impl.AlmightyMMKVStorage;
import almighty.impl.EmptyMetricsListener;
import app.ocr.OcrAlmightyImpl;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.idcardocr.TmsIdentityResult;
import com.melvetor.bg.mbasic.logger.Log;
import com.tencent.mmkv.MMKV;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ocr.model.CroppedOcrInput;
import ocr.model.IdentityResult;

import xmg.mobilebase.almighty.ai.manager.AlmightyAiModelManager;
import xmg.mobilebase.almighty.ai_biz.ocr.OcrSessionJni;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyCallbackNullable;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.ocr.AlmightyOcrDetector;
import xmg.mobilebase.ai.interfaces.ocr.bean.ImageType;
import xmg.mobilebase.ai.interfaces.ocr.bean.MediaType;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrStatus;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrType;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;

public class IdCardOcrManager {

    private static final String TAG = "IdCardOcrManager";

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile IdCardOcrManager instance;

    /**
     * Created lazily by createDetector only after init succeeded; release() sets it back to null,
     * so the next initAndWait creates a new one.
     */
    private AlmightyOcrDetector detector;
    /**
     * Set by init; while false, init retries on every call, and once true, init returns early
     * without registering anything again.
     */
    private boolean initialized = false;
    /**
     * Set by the initAndWait callback and cleared by release(). isReady() also needs a detector,
     * so a released manager reads as not ready.
     */
    private boolean ready = false;

    private IdCardOcrManager() {
    }

    /**
     * Creates the detector only when init has succeeded and none exists yet; otherwise it only
     * logs and leaves detector null, which sends initAndWait into its ignore branch.
     */
    private IdCardOcrManager createDetector() {
        if(initialized) {
            if (detector == null) {
                detector = AlmightyOcrDetector.create();
            }
        }else {
            Log.warn(TAG,"createDetector but almighty init failed");
        }
        return this;
    }

    public static IdCardOcrManager getInstance() {
        if (instance == null) {
            synchronized (IdCardOcrManager.class) {
                if (instance == null) {
                    instance = new IdCardOcrManager();
                }
            }
        }
        return instance;
    }


    /**
     * Returns the first of these reasons that applies: null result, an error message, a missing
     * name or id field, then missing name or id text. It checks neither status nor empty text, so
     * a result with a non-OK status or empty text gets "unknown".
     */
    public static String describeResult(TmsIdentityResult result) {
        if(result == null) return "result null";
        if(!TextUtils.isEmpty(result.getErrorMsg()))return result.getErrorMsg();
        if(result.getName() == null) return "result name null";
        if(result.getId() == null) return "result id null";
        if(result.getName().getText() == null) return "result name text null";
        if(result.getId().getText() == null) return "result id text null";
        return "unknown";
    }

    /**
     * Prefers the result's own error message and otherwise returns one fixed retry message,
     * including when the result is null.
     */
    public static String getFailureMessage(TmsIdentityResult result) {
        if(result == null)return "识别失败，请重新上传";
        if(!TextUtils.isEmpty(result.getErrorMsg()))return result.getErrorMsg();
        return "识别失败，请重新上传";
    }

    /**
     * Success needs a non-null result, OK status, no error message and non-empty text for both
     * name and id.
     */
    public static boolean isSuccess(TmsIdentityResult result) {
        return null != result && result.getStatus() ==  OcrStatus.OK && TextUtils.isEmpty(result.getErrorMsg()) && null != result.getName() && null != result.getId() && !TextUtils.isEmpty(result.getName().getText()) && !TextUtils.isEmpty(result.getId().getText());
    }


    /**
     * Detector callback for detectOnce: logs only whether an id was found, never its text, then
     * stores the wrapped value and releases the waiting thread; the wrapper is built even when
     * value is null.
     */
    private static void onDetectResult(TmsIdentityResult[] result,CountDownLatch countDownLatch, IdentityResult value) {
        boolean hasId = value != null && value.getId() != null && StringUtil.isNotEmpty(value.getId().getText());
        Log.info(TAG,"detectIdentity status=%s, id=%s", value != null ? value.getStatus():"null", hasId);
        result[0] = new TmsIdentityResult(value);
        countDownLatch.countDown();
    }

    /**
     * Runs as the initAndWait callback. Each early return fills result[0] and counts the latch
     * down itself, while the detect path leaves both to onDetectResult, so detectOnce's wait ends
     * as soon as one of them runs.
     */
    private void detectFromFile(TmsIdentityResult[] result,CountDownLatch countDownLatch,String picPath, AlmightyAiCode value) {
        if (value != AlmightyAiCode.SUCCESS) {
            Log.warn(TAG,"detect failed because " + value.name());
            result[0] = new TmsIdentityResult(OcrStatus.NO_RESULT, null, null, "模型初始化失败");
            countDownLatch.countDown();
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
        if (bitmap == null) {
            Log.warn(TAG,"detect failed because bitmap null and picPath:" + picPath);
            result[0] = new TmsIdentityResult(OcrStatus.NO_RESULT, null, null, "图像处理异常,请重试");
            countDownLatch.countDown();
            return;
        }


        // Copies the decoded pixels into a heap buffer sized by getByteCount, in native byte
        // order, and passes them as RGBA with a crop rect covering the whole image and zero
        // rotation; at four bytes per pixel a 1000x600 image gives 2,400,000 bytes.
        ByteBuffer bb = ByteBuffer.allocate(bitmap.getByteCount());
        bb.order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(bb);
        CroppedOcrInput input = new CroppedOcrInput(bb.array(), ImageType.RGBA, bitmap.getWidth(), bitmap.getHeight(),
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), 0
        );
        // Reads the field once into a local so the null check and the detect call see the same
        // detector, even if release() runs after a detectOnce timeout.
        AlmightyOcrDetector current = detector;
        if (isReady() && current != null) {
            current.detect(input, value1 -> onDetectResult(result,countDownLatch,value1));
        } else {
            result[0] = new TmsIdentityResult(OcrStatus.NO_RESULT, null, null, "模型初始化失败");
            Log.warn(TAG,"detect failed because not all init");
            countDownLatch.countDown();
        }
    }

    /**
     * Callback for detectBytes; unlike onDetectResult it logs nothing.
     */
    private static void onSingleDetectResult(TmsIdentityResult[] result,CountDownLatch countDownLatch, IdentityResult value) {
        result[0] = new TmsIdentityResult(value);
        countDownLatch.countDown();
    }

    /**
     * Frees the native detector and clears ready but leaves initialized true, so a later
     * initAndWait can build a new detector without calling init again.
     */
    public IdCardOcrManager release() {
        if (detector != null) {
            detector.release();
            detector = null;
        }
        ready = false;
        return this;
    }

    /**
     * Blocks the calling thread for up to five seconds, and that one limit covers model
     * preparation, decode and detection together. If initAndWait takes its ignore branch its
     * callback never runs, so the call ends with the timeout message.
     */
    public void detectOnce(Context context, String picPath, AlmightyCallbackNullable<TmsIdentityResult> callback) {
        Log.debug(TAG,"detect once "+picPath);

        try {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            TmsIdentityResult[] result = {null};

            // Passing false configures the detector for still photos rather than video.
            initAndWait(context,false,value -> detectFromFile(result,countDownLatch,picPath,value));


            try {
                if (!countDownLatch.await(5, TimeUnit.SECONDS)) {
                    result[0] = new TmsIdentityResult(OcrStatus.NO_RESULT, null, null, "处理超时");
                    Log.warn(TAG,"init_model_timeout");
                }
            } catch (InterruptedException e) {
                Log.warn(TAG,"init_model_timeout InterruptedException");
                result[0] = new TmsIdentityResult(OcrStatus.NO_RESULT, null, null, "处理超时");
            } finally {
                // Runs after success, timeout and interruption alike, so every detectOnce call
                // leaves the manager not ready.
                release();
            }

            if (callback != null) {
                callback.callback(result[0]);
            }
        } catch (Throwable e) {
            release();
            Log.warn(TAG,"detect failed because exception", e);
            if (callback != null) {
                callback.callback(new TmsIdentityResult(OcrStatus.NO_RESULT, null, null, "识别异常，请重试"));
            }
        }
    }

    /**
     * Synchronous single-frame detection that returns its result. It never initializes, so
     * initAndWait must have reported success first. The crop rect and rotation go straight into
     * the detector input. Unlike detectOnce, it does not release the detector after a timeout.
     */
    public TmsIdentityResult detectBytes(byte[] bytes,ImageType type,int w,int h,Rect rect,int rotate) {
        Log.debug(TAG,"detect");
        try {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            TmsIdentityResult[] result = {null};

            if(isReady()) {
                final CroppedOcrInput input = new CroppedOcrInput(bytes,type,w,h,rect,rotate);
                detector.detect(input,value -> onSingleDetectResult(result,countDownLatch, value));
            }else {
                Log.warn(TAG,"detect failed because not all init");
                result[0] = new TmsIdentityResult(OcrStatus.NO_RESULT,null,null,"模型初始化失败");
                countDownLatch.countDown();
            }

            try {
                if (!countDownLatch.await(3, TimeUnit.SECONDS)) {
                    Log.warn(TAG,"detect failed because timeout");
                    result[0] = new TmsIdentityResult(OcrStatus.NO_RESULT, null, null, "识别超时，请重试");
                }
            } catch (InterruptedException e) {
                Log.warn(TAG,"detect failed because exception");
                result[0] = new TmsIdentityResult(OcrStatus.NO_RESULT, null, null, "识别超时，请重试");
            }

            return result[0];
        } catch (Throwable e) {
            Log.warn(TAG,"detect failed because exception", e);
            return new TmsIdentityResult(OcrStatus.NO_RESULT, null, null, "识别异常，请重试");
        }
    }

    /**
     * Starts the library with its own key-value store under the id idCardOcr, a no-op metrics
     * listener and config and file systems built on the application context. It then registers the
     * detector implementation and the identity_card model binding, and these two registrations run
     * even when library init returns false. Returns the stored flag without doing anything when
     * application is null or init already succeeded.
     */
    public boolean init(Application application) {
        if(application == null || initialized) return initialized;
        Context context = application.getApplicationContext();

        initialized = AlmightyInitializer.getInstance().init(application
                , new AlmightyMMKVStorage(MMKV.mmkvWithID("idCardOcr"))
                , new EmptyMetricsListener()
                , new AlmightyConfigSystemImpl(context)
                , new AlmightyFileSystemImpl(context));
        AlmightyOcrDetector.setDetectorClass(OcrAlmightyImpl.class);

        AlmightyAiModelManager.registerAiJni("identity_card", OcrSessionJni.class);

        return initialized;
    }



    /**
     * Does not block: it starts model preparation and reports through callback later. When context
     * is null, init has not succeeded or the detector does not support identity OCR, it only logs
     * and never calls callback, so callers need their own timeout. isPlaying picks video mode
     * instead of photo mode once the model is ready.
     */
    public void initAndWait(Context context, boolean isPlaying, InitCallback callback) {
        createDetector();
        boolean available = detector != null && detector.isSupported(context, OcrType.IDENTITY);
        if (context != null && initialized && available) {
            detector.detectWithParams(context, OcrType.IDENTITY, AiRequest.create(0
                    , null
                    , null,0
                    , AiMode.REALTIME
                    , null
                    , null)
                    , new AlmightyCompleteCallback<AlmightyAiCode>() {
                        @Override
                        public void onComplete() {
                            Log.info(TAG,"initAndWait start download");
                        }



                        @Override
                        public void callback(@NonNull AlmightyAiCode result) {
                            // Reads detector again because release() may have run while the model
                            // was loading; a null detector then counts as failure and ready stays
                            // false.
                            AlmightyOcrDetector current = detector;
                            if (result == AlmightyAiCode.SUCCESS && current != null) {
                                current.configure(isPlaying ? MediaType.Video : MediaType.Photo);
                                ready = true;
                                Log.info(TAG,"initAndWait success");
                            } else {
                                ready = false;
                                Log.warn(TAG,"initAndWait failed " + result.toString());
                            }

                            if (callback != null) {
                                callback.onInitResult(result);
                            }
                        }
                    });
        } else {
            Log.info(TAG,"initAndWait ignore because init " + initialized + " and detector " + detector + " and available " + available);
        }
    }

    /**
     * All three checks are needed because release() clears detector and ready while initialized
     * stays true.
     */
    public boolean isReady() {
        return initialized && ready && detector != null;
    }


    /**
     * Receives the model-preparation code; SUCCESS does not by itself mean isReady() is true,
     * because a detector released meanwhile leaves ready false.
     */
    public interface InitCallback {
        void onInitResult(AlmightyAiCode result);
    }

}
