/*
 * Pairs a native session with its configuration and turns one inference call into a map of named
 * output frames. run asks the session to consume the registry's inputs, takes output names from
 * the configuration or, when none are configured, from the session's own list, and reads each
 * output; close releases tracked inputs and then destroys the native session.
 */
package xmg.mobilebase.almighty.ai.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec2.ConverterRegistry;
import almighty.util.TimeUtils2;
import app.entry.EntrySource;
import almighty.module.ServiceRegistry;
import almighty.ai.Releasable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import frame.ByteArrayFrame;
import frame.Frame;
import frame.ObjectFrame;

import xmg.mobilebase.ai.plugin.config.SessionConfig;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.service.ai.AlmightyAiJni;
import xmg.mobilebase.almighty.service.ai.AlmightyAiService;

public class AlmightySession implements Releasable {
  /**
   * Keyed by input name; close walks a snapshot of these keys.
   */
  protected final Map<String, AlmightyAiJni.InferenceRequest> inputs = new ConcurrentHashMap<>();
  protected final Map<String, AlmightyAiService.AiTask> disposables = new ConcurrentHashMap<>();
  protected double lastRunEnd = 0.0D;
  @NonNull
  private final AlmightyAiJni jni;
  @NonNull
  private final SessionConfig config;
  protected String modelKey;

  public AlmightySession(@NonNull AlmightyAiJni jni, @NonNull SessionConfig config, @Nullable String modelKey) {
    this.jni = jni;
    this.config = config;
    this.modelKey = modelKey;
  }

  /**
   * Empty here, so close only destroys the native session unless a subclass overrides this.
   */
  public void releaseInput(@NonNull String name) {
  }

  @Override
  public void close() {
    // Keys are copied first so releaseInput can change inputs during the loop; the native session
    // is destroyed only after every input has been released.
    Set<String> inputKeys = new HashSet<>(this.inputs.keySet());
    Iterator it = inputKeys.iterator();
    while (it.hasNext()) {
      this.releaseInput((String) it.next());
    }
    this.jni.destroy();
  }

  @NonNull
  public EntrySource run(@NonNull ServiceRegistry servicesRegistry) {
    double start = TimeUtils2.nowMillis();
    AlmightyAiStatus status = this.jni.inferImage(servicesRegistry);
    // On failure, outputs are null and lastRunEnd is not updated.
    if (status.code != AlmightyAiCode.SUCCESS) {
      return new ConverterRegistry(null, status);
    }
    List<String> outputNames = this.config.getOutputNames();
    // An empty configured list counts as none; if the session also lists no outputs, a successful
    // status comes back with a null output map.
    if (outputNames == null || outputNames.isEmpty()) {
      String[] outputs = this.jni.listModels();
      if (outputs == null || outputs.length == 0) {
        return new ConverterRegistry(null, status);
      }
      outputNames = Arrays.asList(outputs);
    }

    Map<String, Frame> outputs = new HashMap<>(outputNames.size() * 2);
    Iterator it = outputNames.iterator();
    while (it.hasNext()) {
      String name = (String) it.next();
      int[] shape = new int[4];
      int[] type = new int[1];
      Object output = this.jni.run(name, shape, type);
      // byte[] results become ByteArrayFrame with the shape and type the session filled in; other
      // non-null results become ObjectFrame and null results are left out, so the map can hold
      // fewer entries than there are names.
      if (output instanceof byte[]) {
        outputs.put(name, new ByteArrayFrame((byte[]) output, shape, type[0]));
      } else if (output != null) {
        outputs.put(name, new ObjectFrame(output));
      }
    }

    // lastRunEnd holds the end timestamp, not the duration. The duration covers inference plus
    // reading outputs.
    this.lastRunEnd = TimeUtils2.nowMillis();
    double elapsed = this.lastRunEnd - start;
    this.jni.setThreshold(elapsed);
    return new ConverterRegistry(outputs, status);
  }

  @NonNull
  public String getModelId() {
    return this.config.getModelId();
  }

  @NonNull
  public AlmightyAiJni getJni() {
    return this.jni;
  }

  /**
   * Always SUCCESS, independent of any earlier run or close.
   */
  public AlmightyAiStatus getStatus() {
    return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
  }
}
