/*
 * Builds and parses the app-connect upload body. A Builder gathers common tags, common extras and
 * Thunder items, and build freezes copies of them into a ThunderArray. toByteArray writes them
 * through the shared Wire helpers in field order 1, 2, 3. parseFrom runs the same path in reverse,
 * feeding each field into a fresh Builder. Maps keep insertion order, so the same inputs always
 * give the same bytes.
 */
package xmg.mobilebase.basiccomponent.reporter.appconnect;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.basiccomponent.reporter.pmm.MetricProto.Wire;

/**
 * App-connect upload body (protobuf-lite wire format): common tags and extras plus a batch of
 * {@link ThunderData.Thunder} items.
 *
 * <pre>
 * message ThunderArray {
 *   map&lt;string, string&gt; common_tags = 1; map&lt;string, string&gt; common_extras = 2; repeated Thunder data = 3;
 * }
 * </pre>
 */
public final class ThunderArrayData {

    private ThunderArrayData() {
    }

    public static final class ThunderArray {
        private final Map<String, String> commonTags;
        private final Map<String, String> commonExtras;
        private final List<ThunderData.Thunder> data;

        private ThunderArray(Builder b) {
            // Copies the builder's contents, so adding to the builder after build does not change
            // this object.
            commonTags = Collections.unmodifiableMap(new LinkedHashMap<>(b.commonTags));
            commonExtras = Collections.unmodifiableMap(new LinkedHashMap<>(b.commonExtras));
            data = Collections.unmodifiableList(new ArrayList<>(b.data));
        }

        public Map<String, String> getCommonTagsMap() {
            return commonTags;
        }

        public Map<String, String> getCommonExtrasMap() {
            return commonExtras;
        }

        public List<ThunderData.Thunder> getDataList() {
            return data;
        }

        public int getDataCount() {
            return data.size();
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return Wire.write(out -> {
                // Each map pair goes out as its own field-1 or field-2 record; an empty map writes
                // nothing.
                Wire.writeStringMap(out, 1, commonTags);
                Wire.writeStringMap(out, 2, commonExtras);
                for (ThunderData.Thunder t : data) {
                    // Each item is written from the bytes Thunder keeps, so a parsed item goes out
                    // exactly as it came in.
                    out.writeByteArray(3, t.toByteArray());
                }
            });
        }

        public static ThunderArray parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            Builder b = newBuilder();
            // A repeated map key keeps the last value seen. A top-level field number other than 1
            // to 3 is skipped and not kept.
            Wire.read(bytes, (in, tag) -> {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: Wire.readStringEntry(in, b.commonTags); return true;
                    case 2: Wire.readStringEntry(in, b.commonExtras); return true;
                    // Each item's bytes are parsed into a Thunder on the spot, so a malformed item
                    // fails the whole parse with InvalidProtocolBufferException.
                    case 3: b.addData(ThunderData.Thunder.parseFrom(in.readByteArray())); return true;
                    default: return false;
                }
            });
            return b.build();
        }

        public static final class Builder {
            private final Map<String, String> commonTags = new LinkedHashMap<>();
            private final Map<String, String> commonExtras = new LinkedHashMap<>();
            private final List<ThunderData.Thunder> data = new ArrayList<>();

            public Builder putCommonTags(String key, String value) {
                // A null key or value throws NullPointerException here, at once, rather than at
                // write time.
                commonTags.put(Wire.notNull(key), Wire.notNull(value));
                return this;
            }

            public Builder putAllCommonExtras(Map<String, String> values) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    commonExtras.put(Wire.notNull(e.getKey()), Wire.notNull(e.getValue()));
                }
                return this;
            }

            public Builder addData(ThunderData.Thunder value) {
                data.add(Wire.notNull(value));
                return this;
            }

            public int getDataCount() {
                return data.size();
            }

            public ThunderArray build() {
                return new ThunderArray(this);
            }
        }
    }
}
