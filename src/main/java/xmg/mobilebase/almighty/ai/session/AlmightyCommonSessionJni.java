/*
 * Wraps one native inference session behind a long handle, where 0 means no session exists. infer
 * copies request fields into the instance, creates the native session with onInit and only then
 * releases the previous handle. inferImage feeds each named input frame through the native feed
 * call matching its frame type and then runs the model; run reads one named output, through a
 * registered CacheLoader if present or from native code otherwise. destroy releases the handle and
 * resets it to 0, after which run and listModels return null and inferImage returns NOT_INIT.
 * Static helpers query model status and apply model configuration without needing a session.
 */
package xmg.mobilebase.almighty.ai.session;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.cache.loader.CacheLoader;
import app.cache.loader.CacheWriter;
import almighty.host.AlmightyHost;
import log.Logger;
import almighty.module.ServiceRegistry;

import frame.BitmapFrame;
import frame.ByteArrayFrame;
import frame.ByteBufferFrame;
import frame.ExtendedFrame;
import frame.FlaggedFrame;
import frame.Frame;
import frame.ObjectFrame;
import frame.OffsetFrame;
import frame.PaddedFrame;
import frame.SizedBitmapFrame;

import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.service.ai.AlmightyAiJni;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig.Device;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig.Precision;

public abstract class AlmightyCommonSessionJni implements AlmightyAiJni {
  private static final Map<String, Integer> modelVersions = new HashMap<>();
  private static final Map<String, Integer> modelFlags = new HashMap<>();

  /**
   * run, listModels, inferImage and destroy each compare this against 0 before calling into native
   * code; feedInput relies on inferImage having done so.
   */
  protected long nativeHandle;
  protected String sessionName;
  private int flags;

  /**
   * Writers used by feedInput for ObjectFrame inputs, keyed by input name; an ObjectFrame whose
   * name has no writer is rejected.
   */
  protected final Map<String, CacheWriter> inputWriters = new ConcurrentHashMap<>();
  /**
   * Loaders consulted by run before the native getOutput, keyed by output name;
   * registerOutputReader replaces any earlier loader under the same name.
   */
  protected final Map<String, CacheLoader> outputReaders = new ConcurrentHashMap<>();

  protected String scene;
  protected String experiment;
  protected String param;
  protected AiMode aiMode = AiMode.REALTIME;

  protected AlmightyHost controlConfig;
  /**
   * Count reported by onInit on the latest infer call that did not throw.
   */
  protected int outputCount;

  public static AlmightyAiStatus queryModelStatus(@NonNull String modelId, @NonNull String path, @NonNull String configJson, int minVersion, @Nullable String modelPath, int scene, int device, int precision, @Nullable String param, @Nullable String experiment) {
    // Single-element arrays act as out-parameters: native code fills bizCode[0] and msg[0], while
    // its return value becomes the main status code.
    int[] bizCode = new int[1];
    String[] msg = new String[1];
    int code = getModelStatus(bizCode, msg, modelId, path, configJson, minVersion, modelPath, scene, device, precision, param, experiment);
    AlmightyAiStatus status = new AlmightyAiStatus(AlmightyAiCode.valueOf(code), bizCode[0], msg[0]);
    Logger.debug("Almighty.AlmightyCommonSessionJni", "getModelStatus:%s, %s", modelId, status.toString());
    return status;
  }

  /**
   * Synchronized on the class, so two configuration updates never reach updateModelConfig at the
   * same time.
   */
  public static synchronized AlmightyAiStatus applyModelConfig(@Nullable String config) {
    String[] msg = new String[1];
    int code = updateModelConfig(msg, config);
    AlmightyAiStatus status = new AlmightyAiStatus(AlmightyAiCode.valueOf(code), msg[0]);
    Logger.debug("Almighty.AlmightyCommonSessionJni", "updateModelConfig:%s", status.toString());
    return status;
  }

  @Override
  @Nullable
  public String[] listModels() {
    // The handle is read once into a local, so the check and the native call use the same value.
    long handle = this.nativeHandle;
    if (handle == 0L) {
      return null;
    }

    return this.getOutputNames(handle);
  }

  @Override
  @Nullable
  public Object run(@NonNull String name, @NonNull int[] shape, @NonNull int[] type) {
    if (this.nativeHandle == 0L) {
      return null;
    }

    // A registered loader takes precedence over native output; the caller's shape and type are
    // then overwritten with 1,1,1,1 and 0, which needs shape to hold at least four entries, as
    // AlmightySession's int[4] does.
    CacheLoader cacheLoader = this.outputReaders.get(name);
    if (cacheLoader != null) {
      shape[0] = 1;
      shape[1] = 1;
      shape[2] = 1;
      shape[3] = 1;
      type[0] = 0;
      return cacheLoader.load(this.nativeHandle, name);
    }

    // Without a loader, native getOutput fills shape and type and returns the raw bytes.
    return this.getOutput(this.nativeHandle, name, shape, type);
  }

  @Override
  public final void setThreshold(double elapsed) {
  }

  @Override
  public synchronized void destroy() {
    if (this.nativeHandle == 0L) {
      return;
    }

    this.onDestroy(this.nativeHandle);
    this.nativeHandle = 0L;
  }

  @Override
  @SuppressLint("RestrictedApi")
  public AlmightyAiStatus infer(@NonNull InferenceRequest request) {
    // These fields are assigned before onInit runs, so they keep the new values even if onInit
    // throws.
    this.sessionName = request.getModelId();
    this.flags = request.getVersion();
    this.scene = request.getComponentName();
    if (request.getMode() != null) {
      this.aiMode = request.getMode();
    }

    this.param = request.getSubComponentName();
    this.experiment = request.getParam();
    AiModelConfig modelConfig = request.getModelConfig();
    // CPU and HIGH apply both when no model config is given and when the config returns null for
    // device or precision.
    Device device = Device.CPU;
    Precision precision = Precision.HIGH;
    if (modelConfig != null) {
      device = modelConfig.getDevice();
      precision = modelConfig.getPrecision();
    }
    if (device == null) {
      device = Device.CPU;
    }

    if (precision == null) {
      precision = Precision.HIGH;
    }
    this.controlConfig = AlmightyInstance.getInstance();
    Logger.debug("Almighty.AlmightyCommonSessionJni", "enable control:%b", this.controlConfig != null ? this.controlConfig.getConfigSystem().isHitTest("ab_almighty_ai_control_5540", false) : false);
    int[] code = new int[1];
    int[] bizCode = new int[1];
    int[] outputCount = new int[1];
    String[] msg = new String[1];
    // The previous handle is kept so it is released only after the new call has returned.
    long oldHandle = this.nativeHandle;

    try {
      // If onInit throws, the assignment never happens, so nativeHandle still holds the old
      // session and UNKNOWN_ERROR carries the exception message.
      this.nativeHandle = this.onInit(code, bizCode, msg, outputCount, this.sessionName, request.getSessionType(), request.getModelPath(), request.getConfigJson(), request.getMinVersion(), request.getExperiment(), this.aiMode.value, device.value, precision.value, request.getParam(), request.getSubComponentName(), request.getComponentName());
    } catch (Throwable throwable) {
      Logger.error("Almighty.AlmightyCommonSessionJni", "onInit", throwable);
      return new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR, throwable.getMessage());
    }

    // Releasing only a different handle keeps a reused handle alive; if onInit returned 0, the old
    // session is still released and the instance ends with no session.
    if (oldHandle != 0L && oldHandle != this.nativeHandle) {
      this.onDestroy(oldHandle);
    }

    this.outputCount = outputCount[0];
    // The status comes from the out-parameters, not from the handle value.
    return new AlmightyAiStatus(AlmightyAiCode.valueOf(code[0]), bizCode[0], msg[0]);
  }

  @Override
  public final AlmightyAiStatus inferImage(@NonNull ServiceRegistry servicesRegistry) {
    if (this.nativeHandle == 0L) {
      return new AlmightyAiStatus(AlmightyAiCode.NOT_INIT);
    }

    Map<String, Frame> routes = servicesRegistry.getRoutes();
    // Inputs are fed in the map's iteration order; the loop stops at the first missing or rejected
    // frame, so inputs fed before it stay in the native session and onRun is never called.
    Iterator it = routes.keySet().iterator();
    while (it.hasNext()) {
      String name = (String) it.next();
      Frame item = routes.get(name);
      if (item == null) {
        return new AlmightyAiStatus(AlmightyAiCode.RUN_NO_INPUT, name + " not exist");
      }

      boolean success = feedInput(name, item);
      if (!success) {
        return new AlmightyAiStatus(AlmightyAiCode.RUN_INVALID_INPUT, name + " input failed");
      }
    }

    int[] code = new int[1];
    String[] msg = new String[1];
    // onRun's return value becomes the main code, with code[0] as the business code.
    int result = onRun(this.nativeHandle, code, msg);
    return new AlmightyAiStatus(AlmightyAiCode.valueOf(result), code[0], msg[0]);
  }

  protected boolean feedInput(@NonNull String name, @NonNull Frame item) {
    // The first matching instanceof branch wins, so the order of these checks decides which native
    // call handles a frame matching several types; every branch returns false for a null payload
    // before reaching native code.
    boolean success;
    if (item instanceof SizedBitmapFrame) {
      SizedBitmapFrame image = (SizedBitmapFrame) item;
      Bitmap bitmap = image.getValue();
      if (bitmap == null) {
        return false;
      }
      success = feedRgbaResize(nativeHandle, name, bitmap, item.getShape(), image.getWidth(), image.getHeight());
    } else if (item instanceof BitmapFrame) {
      Bitmap bitmap = ((BitmapFrame) item).getValue();
      if (bitmap == null) {
        return false;
      }
      success = feedRgba(nativeHandle, name, bitmap, item.getShape());
    } else if (item instanceof PaddedFrame) {
      PaddedFrame image = (PaddedFrame) item;
      ByteBuffer plane = item.getData();
      if (plane == null) {
        return false;
      }

      // The buffer's backing array is passed together with the frame's shape, type, format and the
      // geometry values this frame type carries.
      byte[] buffer = plane.array();
      success = feedYuvCropResize(nativeHandle, name, buffer, image.getShape(), image.getType(), image.getFormat(), image.isPremultiplied(), image.isMutable(), image.getWidth(), image.getHeight(), image.getStride(), image.getDepth(), image.hasAlpha(), image.getColumnPadding(), image.getRowPadding());
    } else if (item instanceof ExtendedFrame) {
      ExtendedFrame image = (ExtendedFrame) item;
      ByteBuffer plane = item.getData();
      if (plane == null) {
        return false;
      }

      byte[] buffer = plane.array();
      success = feedYuvCrop(nativeHandle, name, buffer, image.getShape(), image.getType(), image.getFormat(), image.isPremultiplied(), image.isMutable(), image.getWidth(), image.getHeight(), image.getStride(), image.getDepth(), image.hasAlpha());
    } else if (item instanceof OffsetFrame) {
      OffsetFrame image = (OffsetFrame) item;
      ByteBuffer plane = item.getData();
      if (plane == null) {
        return false;
      }

      byte[] buffer = plane.array();
      success = feedYuvResize(nativeHandle, name, buffer, image.getShape(), image.getType(), image.getFormat(), image.isPremultiplied(), image.isMutable(), image.getOffsetX(), image.getOffsetY());
    } else if (item instanceof FlaggedFrame) {
      FlaggedFrame image = (FlaggedFrame) item;
      ByteBuffer plane = item.getData();
      if (plane == null) {
        return false;
      }

      byte[] buffer = plane.array();
      success = feedYuv(nativeHandle, name, buffer, image.getShape(), image.getType(), image.getFormat(), image.isPremultiplied(), image.isMutable());
    } else if (item instanceof ByteArrayFrame) {
      byte[] bytes = ((ByteArrayFrame) item).getValue();
      if (bytes == null) {
        return false;
      }

      success = feedByteArray(nativeHandle, name, bytes, item.getShape(), item.getType());
    } else if (item instanceof ByteBufferFrame) {
      ByteBuffer byteBuffer = item.getData();
      if (byteBuffer == null) {
        return false;
      }

      // A direct buffer goes to native code as the ByteBuffer itself; a heap buffer is passed as
      // its backing array through the same call ByteArrayFrame uses.
      if (byteBuffer.isDirect()) {
        success = feedDirectByteBuffer(nativeHandle, name, byteBuffer, item.getShape(), item.getType());
      } else {
        byte[] bytes = byteBuffer.array();
        success = feedByteArray(nativeHandle, name, bytes, item.getShape(), item.getType());
      }
    } else if (item instanceof ObjectFrame) {
      Object object = ((ObjectFrame) item).getValue();
      if (object == null) {
        return false;
      }

      CacheWriter writer = this.inputWriters.get(name);
      if (writer == null) {
        Logger.warn("Almighty.AlmightyCommonSessionJni", "run, unsupported input name:%s for AlmightyObjectAiData " + item, name);
        return false;
      }

      try {
        // Any exception from the writer is logged and turned into false, so inferImage reports
        // RUN_INVALID_INPUT instead of propagating it.
        success = writer.save(this.nativeHandle, name, object);
      } catch (Exception e) {
        Logger.error("Almighty.AlmightyCommonSessionJni", "ObjectAiDataWriter write failed!", e);
        success = false;
      }
    } else {
      // Unknown frame types are rejected rather than skipped, which also stops inferImage at this
      // input.
      Logger.severe("Almighty.AlmightyCommonSessionJni", "run, unknown aiData type " + item);
      success = false;
    }

    return success;
  }

  public <T> void registerOutputReader(@NonNull String name, @NonNull CacheLoader<T> loader) {
    this.outputReaders.put(name, loader);
  }

  @Override
  @NonNull
  public String getName() {
    return "pnn";
  }

  protected static native int preloadEmptyKernelNative();

  protected static native void setAppGroundNative(boolean isBackground);

  protected static native int getModelStatus(@NonNull int[] bizCode, @NonNull String[] msg, @NonNull String modelId, @NonNull String path, @NonNull String configJson, int minVersion, String modelPath, int scene, int device, int precision, @Nullable String param, @Nullable String experiment);

  protected static native int preloadNative(@NonNull int[] code);

  protected static native int updateModelConfig(@NonNull String[] msg, @Nullable String config);

  protected static native boolean setOpenclProgramBinariesDirNative(@NonNull String path);

  public static native int getPnnOpenCLVersionNative();

  public static native boolean isPreloadHitTestNative();

  /**
   * Returns the new native handle; code, bizCode, msg and outputCount are single-element
   * out-parameters filled by native code.
   */
  protected native long onInit(@NonNull int[] code, @NonNull int[] bizCode, @NonNull String[] msg, int[] outputCount, String modelId, String sessionType, String modelPath, String configJson, int minVersion, String experiment, int mode, int device, int precision, @Nullable String param, @Nullable String subComponentName, @Nullable String componentName);

  @Nullable
  protected native byte[] getData(long nativeHandle, @NonNull int[] shape, @NonNull int[] type, @NonNull String[] bizCode, @NonNull String key, @NonNull int[] outCode, @NonNull int[] msg);

  protected native int setData(long nativeHandle, @NonNull int[] bizCode, @NonNull String[] key, @NonNull String code, @Nullable byte[] msg, @Nullable int[] outputCount, int sessionName);

  protected native String[] getOutputNames(long nativeHandle);

  protected native byte[] getOutput(long nativeHandle, String name, int[] shape, @NonNull int[] type);

  protected native int setScene(long nativeHandle, String scene);

  protected native boolean feedDirectByteBuffer(long nativeHandle, String name, ByteBuffer data, int[] shape, int type);

  protected native boolean feedByteArray(long nativeHandle, String name, byte[] data, int[] shape, int type);

  protected native boolean feedYuv(long nativeHandle, String name, byte[] data, int[] shape, int type, int format, boolean premultiplied, boolean mutable);

  protected native boolean feedYuvResize(long nativeHandle, String name, byte[] data, int[] shape, int type, int format, boolean premultiplied, boolean mutable, int offsetX, int offsetY);

  protected native boolean feedYuvCrop(long nativeHandle, String name, byte[] data, int[] shape, int type, int format, boolean premultiplied, boolean mutable, int width, int height, int stride, int depth, boolean hasAlpha);

  protected native boolean feedYuvCropResize(long nativeHandle, String name, byte[] data, int[] shape, int type, int format, boolean premultiplied, boolean mutable, int width, int height, int stride, int depth, boolean hasAlpha, int columnPadding, int rowPadding);

  protected native boolean feedRgbaResize(long nativeHandle, String name, Bitmap data, int[] shape, int width, int height);

  protected native boolean feedRgba(long nativeHandle, String name, Bitmap data, int[] shape);

  protected native boolean onDestroy(long nativeHandle);

  protected native int onRun(long nativeHandle, @NonNull int[] code, @NonNull String[] msg);

  protected native int setParam(long nativeHandle, @Nullable String key);

  protected native int setMode(long nativeHandle, int key);

  protected native int setExperiment(long nativeHandle, @Nullable String key);
}
