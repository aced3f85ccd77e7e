/*
 * Holds named Frame entries with a status, beside a process-wide table of converters keyed by
 * target type. The static block fills that table for ByteBuffer, byte arrays, and int and float
 * arrays of one to three dimensions. DEFAULT has no entries and an unknown-error status.
 */
package app.codec2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.convert.ByteArrayConverter;
import app.convert.ByteBufferConverter;
import app.convert.Converter;
import app.convert.FloatArray2DConverter;
import app.convert.FloatArray3DConverter;
import app.convert.FloatArrayConverter;
import app.convert.IntArray2DConverter;
import app.convert.IntArray3DConverter;
import app.convert.IntArrayConverter;

import app.entry.EntrySource;

import frame.Frame;

import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;

public class ConverterRegistry implements EntrySource {
  public static final EntrySource DEFAULT = new ConverterRegistry(null,
      new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR));
  /**
   * Holds one converter per class; a later register call for the same class replaces the earlier
   * converter.
   */
  private static final Map<Class, Converter> converters = new HashMap<>();
  protected Map<String, Frame> entries;
  @NonNull
  private final AlmightyAiStatus config;

  static {
    register(ByteBuffer.class, new ByteBufferConverter());
    register(byte[].class, new ByteArrayConverter());
    register(int[].class, new IntArrayConverter());
    register(int[][].class, new IntArray2DConverter());
    register(int[][][].class, new IntArray3DConverter());
    register(float[].class, new FloatArrayConverter());
    register(float[][].class, new FloatArray2DConverter());
    register(float[][][].class, new FloatArray3DConverter());
  }

  public ConverterRegistry(@Nullable Map<String, Frame> entries,
      @NonNull AlmightyAiStatus config) {
    // Copies into a new map, so later changes to the caller's map are not seen here; a null
    // argument gives an empty map.
    this.entries = new HashMap<>();
    if (entries != null) {
      this.entries.putAll(entries);
    }
    this.config = config;
  }

  public static <Req, Resp> void register(Class<Resp> clazz, Converter<Req, Resp> converter) {
    converters.put(clazz, converter);
  }

  @Override
  @NonNull
  public Map<String, Frame> getEntries() {
    return this.entries;
  }
}
