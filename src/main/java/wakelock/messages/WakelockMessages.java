/*
 * Message types and a Flutter StandardMessageCodec subclass for a wakelock platform channel. Each
 * message converts to and from a map with one Boolean entry. The codec writes a custom type byte
 * before that map and reads the byte back to choose which class to rebuild. WakelockApi declares
 * the two host calls, and errorToMap turns a thrown error into a message, code and details map.
 */
package wakelock.messages;

import creativemaybeno.wakelock.NoActivityException;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked"})
public class WakelockMessages {

  public static class EnableRequest {
    private Boolean enable;

    public Boolean getEnable() {
      return enable;
    }

    static EnableRequest fromMap(Map<String, Object> map) {
      EnableRequest fromMapResult = new EnableRequest();
      Object enable = map.get("enable");
      // A missing key yields null; a value that is not a Boolean throws ClassCastException.
      fromMapResult.enable = (Boolean) enable;
      return fromMapResult;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("enable", enable);
      return toMapResult;
    }
  }

  public static class IsEnabledReply {
    private Boolean enabled;

    public void setEnabled(Boolean setterArg) {
      this.enabled = setterArg;
    }

    static IsEnabledReply fromMap(Map<String, Object> map) {
      IsEnabledReply fromMapResult = new IsEnabledReply();
      Object enabled = map.get("enabled");
      fromMapResult.enabled = (Boolean) enabled;
      return fromMapResult;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("enabled", enabled);
      return toMapResult;
    }
  }

  static class WakelockCodec extends StandardMessageCodec {
    public static final WakelockCodec INSTANCE = new WakelockCodec();

    private WakelockCodec() {}

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      switch (type) {
        // Bytes 128 and 129 lie above the type bytes StandardMessageCodec uses for its own values.
        // Each must match the byte its class is written with in writeValue.
        case (byte) 128:
          return IsEnabledReply.fromMap((Map<String, Object>) readValue(buffer));

        case (byte) 129:
          return EnableRequest.fromMap((Map<String, Object>) readValue(buffer));

        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      if (value instanceof IsEnabledReply) {
        // The tag byte goes first, then the map, through this same writeValue, which hands the map
        // to the superclass.
        stream.write(128);
        writeValue(stream, ((IsEnabledReply) value).toMap());
      } else if (value instanceof EnableRequest) {
        stream.write(129);
        writeValue(stream, ((EnableRequest) value).toMap());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  public interface WakelockApi {

    IsEnabledReply isEnabled() throws NoActivityException;

    void enable(EnableRequest enable) throws NoActivityException;
  }

  static Map<String, Object> errorToMap(Throwable t) {
    Map<String, Object> toMapResult = new HashMap<>();
    toMapResult.put("message", t.toString());
    // The code is the exception's simple class name, such as NoActivityException, and details is
    // always null.
    toMapResult.put("code", t.getClass().getSimpleName());
    toMapResult.put("details", null);
    return toMapResult;
  }
}
