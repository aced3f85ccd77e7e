package xmg.mobilebase.basiccomponent.reporter.appconnect;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import xmg.mobilebase.basiccomponent.reporter.pmm.MetricProto.Wire;

/**
 * App-connect report item (protobuf-lite wire format), serialized by the native collector.
 *
 * <pre>
 * message Thunder { string category_name = 1; map&lt;string, string&gt; extras = 2; ... }
 * </pre>
 * Fields this side does not read are kept as they came, like the lite runtime keeps unknown
 * fields, so a parsed item is written out again unchanged.
 */
public final class ThunderData {

    private ThunderData() {
    }

    public static final class Thunder {
        private final String categoryName;
        private final Map<String, String> extras;
        private final byte[] bytes;

        private Thunder(String categoryName, Map<String, String> extras, byte[] bytes) {
            this.categoryName = categoryName;
            this.extras = Collections.unmodifiableMap(extras);
            this.bytes = bytes;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public Map<String, String> getExtrasMap() {
            return extras;
        }

        public String getExtrasOrDefault(String key, String defaultValue) {
            String value = extras.get(key);
            return value != null ? value : defaultValue;
        }

        public byte[] toByteArray() {
            return bytes.clone();
        }

        public static Thunder parseFrom(byte[] data) throws InvalidProtocolBufferException {
            String[] categoryName = {""};
            Map<String, String> extras = new LinkedHashMap<>();
            Wire.read(data, (in, tag) -> {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: categoryName[0] = in.readString(); return true;
                    case 2: Wire.readStringEntry(in, extras); return true;
                    default: return false;
                }
            });
            return new Thunder(categoryName[0], extras, data.clone());
        }
    }
}
