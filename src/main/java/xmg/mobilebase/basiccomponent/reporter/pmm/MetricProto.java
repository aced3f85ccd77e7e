/*
 * Encodes and decodes the PMM metric messages by hand, on top of protobuf's CodedOutputStream and
 * CodedInputStream. Each message class is immutable and is made by its Builder, which copies the
 * collected values. toByteArray writes fields through Wire.write. parseFrom walks fields through
 * Wire.read, handing each tag to a per-class reader that fills a fresh Builder. Scalars equal to 0
 * and empty strings are left out on write and come back as those defaults on parse, as in proto3.
 * Each map pair goes out as one length-delimited entry message, with the key as field 1 and the
 * value as field 2.
 */
package xmg.mobilebase.basiccomponent.reporter.pmm;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PMM metric messages (protobuf-lite wire format). One {@link Data} is one report item; a
 * {@link Metric} is the upload body that carries the common tags and a batch of items.
 *
 * <pre>
 * message FieldLong  { repeated int64 values = 1; }
 * message FieldFloat { repeated float values = 1; }
 * message Data {
 *   int32 category = 1; int32 type = 2; int64 timestamp = 3; int32 api_ratio = 4; string id_raw_value = 5;
 *   map&lt;string, string&gt; tags = 6; map&lt;string, string&gt; extras = 7;
 *   map&lt;string, FieldLong&gt; lvalues = 8; map&lt;string, FieldFloat&gt; fvalues = 9;
 * }
 * message Metric {
 *   int32 version = 1; int64 report_time_ms = 2; int32 rand_num = 3; int64 crc32 = 4; string app = 5;
 *   string biz_side = 6; map&lt;string, string&gt; common_tags = 7; repeated Data datas = 8;
 * }
 * </pre>
 */
public final class MetricProto {

    private MetricProto() {
    }

    public static final class FieldLong {
        private final List<Long> values;

        private FieldLong(List<Long> values) {
            // Copies the builder's list, so the built message does not change if the builder keeps
            // being used.
            this.values = Collections.unmodifiableList(new ArrayList<>(values));
        }

        public List<Long> getValuesList() {
            return values;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return Wire.write(out -> {
                for (Long v : values) {
                    // Writes one varint record per value (tag 8), the unpacked form; parseFrom
                    // accepts both this and the packed form.
                    out.writeInt64(1, v);
                }
            });
        }

        public static FieldLong parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            Wire.read(bytes, (in, tag) -> {
                // The tag is field 1 shifted left by 3, combined with the wire type: 8 for a
                // single varint, 10 for a packed run.
                if (tag == ((1 << 3) | WireFormat.WIRETYPE_VARINT)) {
                    builder.addValues(in.readInt64());
                } else if (tag == ((1 << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED)) {
                    // A packed run is a byte length followed by varints back to back, and the
                    // pushed limit stops reading at its end. For example, a length of 4 holds 1, 2
                    // and 300, where 300 takes two bytes.
                    int limit = in.pushLimit(in.readRawVarint32());
                    while (in.getBytesUntilLimit() > 0) {
                        builder.addValues(in.readInt64());
                    }
                    // Restores the outer limit so reading carries on after the run.
                    in.popLimit(limit);
                } else {
                    // Any other tag is skipped by Wire.read.
                    return false;
                }
                return true;
            });
            return builder.build();
        }

        public static final class Builder {
            private final List<Long> values = new ArrayList<>();

            public Builder addValues(long value) {
                values.add(value);
                return this;
            }

            public Builder addAllValues(Iterable<? extends Long> all) {
                for (Long v : all) {
                    values.add(v);
                }
                return this;
            }

            public FieldLong build() {
                return new FieldLong(values);
            }
        }
    }

    public static final class FieldFloat {
        private final List<Float> values;

        private FieldFloat(List<Float> values) {
            this.values = Collections.unmodifiableList(new ArrayList<>(values));
        }

        public List<Float> getValuesList() {
            return values;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return Wire.write(out -> {
                for (Float v : values) {
                    // Each float goes out as its own fixed32 record with tag 13 (field 1, wire
                    // type 5), carrying four bytes of value.
                    out.writeFloat(1, v);
                }
            });
        }

        public static FieldFloat parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            Wire.read(bytes, (in, tag) -> {
                // Tag 13 is a single fixed32 float, and tag 10 is a packed run of them.
                if (tag == ((1 << 3) | WireFormat.WIRETYPE_FIXED32)) {
                    builder.addValues(in.readFloat());
                } else if (tag == ((1 << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED)) {
                    int limit = in.pushLimit(in.readRawVarint32());
                    // Each packed float takes four bytes, so a run of length 8 yields two values.
                    while (in.getBytesUntilLimit() > 0) {
                        builder.addValues(in.readFloat());
                    }
                    in.popLimit(limit);
                } else {
                    return false;
                }
                return true;
            });
            return builder.build();
        }

        public static final class Builder {
            private final List<Float> values = new ArrayList<>();

            public Builder addValues(float value) {
                values.add(value);
                return this;
            }

            public Builder addAllValues(Iterable<? extends Float> all) {
                for (Float v : all) {
                    values.add(v);
                }
                return this;
            }

            public FieldFloat build() {
                return new FieldFloat(values);
            }
        }
    }

    public static final class Data {
        private final int category;
        private final int type;
        private final long timestamp;
        private final int apiRatio;
        private final String idRawValue;
        private final Map<String, String> tags;
        private final Map<String, String> extras;
        private final Map<String, FieldLong> lvalues;
        private final Map<String, FieldFloat> fvalues;

        private Data(Builder b) {
            category = b.category;
            type = b.type;
            timestamp = b.timestamp;
            apiRatio = b.apiRatio;
            idRawValue = b.idRawValue;
            // Copies into fresh insertion-ordered maps, so tags, extras and values are written in
            // the order they were put in.
            tags = Collections.unmodifiableMap(new LinkedHashMap<>(b.tags));
            extras = Collections.unmodifiableMap(new LinkedHashMap<>(b.extras));
            lvalues = Collections.unmodifiableMap(new LinkedHashMap<>(b.lvalues));
            fvalues = Collections.unmodifiableMap(new LinkedHashMap<>(b.fvalues));
        }

        public int getCategory() {
            return category;
        }

        public int getType() {
            return type;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getApiRatio() {
            return apiRatio;
        }

        public String getIdRawValue() {
            return idRawValue;
        }

        public Map<String, String> getTagsMap() {
            return tags;
        }

        public Map<String, String> getExtrasMap() {
            return extras;
        }

        public String getExtrasOrDefault(String key, String defaultValue) {
            // Returns the default only when the key is absent; the builder never stores null
            // values.
            String value = extras.get(key);
            return value != null ? value : defaultValue;
        }

        public Map<String, FieldLong> getLvaluesMap() {
            return lvalues;
        }

        public Map<String, FieldFloat> getFvaluesMap() {
            return fvalues;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return Wire.write(out -> {
                // Zero values are not written, and parseFrom leaves an absent field at 0, so such
                // a message round-trips unchanged.
                if (category != 0) out.writeInt32(1, category);
                if (type != 0) out.writeInt32(2, type);
                if (timestamp != 0) out.writeInt64(3, timestamp);
                if (apiRatio != 0) out.writeInt32(4, apiRatio);
                // idRawValue is never null here, because the builder defaults it to "", rejects
                // null, and readString returns a string.
                if (!idRawValue.isEmpty()) out.writeString(5, idRawValue);
                Wire.writeStringMap(out, 6, tags);
                Wire.writeStringMap(out, 7, extras);
                for (Map.Entry<String, FieldLong> e : lvalues.entrySet()) {
                    // Each lvalues pair becomes an entry whose value is the FieldLong's own bytes,
                    // nested as length-delimited field 2.
                    Wire.writeEntry(out, 8, e.getKey(), e.getValue().toByteArray());
                }
                for (Map.Entry<String, FieldFloat> e : fvalues.entrySet()) {
                    Wire.writeEntry(out, 9, e.getKey(), e.getValue().toByteArray());
                }
            });
        }

        public static Data parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            Builder b = newBuilder();
            Wire.read(bytes, (in, tag) -> {
                // A scalar field seen twice keeps its last value. Map fields 6 to 9 add one pair
                // per record, and a later duplicate key replaces the earlier one.
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: b.setCategory(in.readInt32()); return true;
                    case 2: b.setType(in.readInt32()); return true;
                    case 3: b.setTimestamp(in.readInt64()); return true;
                    case 4: b.setApiRatio(in.readInt32()); return true;
                    case 5: b.setIdRawValue(in.readString()); return true;
                    case 6: Wire.readStringEntry(in, b.tags); return true;
                    case 7: Wire.readStringEntry(in, b.extras); return true;
                    case 8: {
                        String[] key = new String[1];
                        // readEntry returns the message bytes and hands the key back through the
                        // one-element array; an entry without a key is stored under "".
                        byte[] value = Wire.readEntry(in, key);
                        // The nested bytes are parsed right away, so a malformed FieldLong fails
                        // the whole Data parse.
                        b.lvalues.put(key[0], FieldLong.parseFrom(value));
                        return true;
                    }
                    case 9: {
                        String[] key = new String[1];
                        byte[] value = Wire.readEntry(in, key);
                        b.fvalues.put(key[0], FieldFloat.parseFrom(value));
                        return true;
                    }
                    default:
                        // Unknown field numbers are skipped and not kept, so writing a parsed Data
                        // leaves them out.
                        return false;
                }
            });
            return b.build();
        }

        public static final class Builder {
            private int category;
            private int type;
            private long timestamp;
            private int apiRatio;
            /**
             * Defaults to "", and setIdRawValue rejects null, which is what lets toByteArray call
             * isEmpty directly.
             */
            private String idRawValue = "";
            private final Map<String, String> tags = new LinkedHashMap<>();
            private final Map<String, String> extras = new LinkedHashMap<>();
            private final Map<String, FieldLong> lvalues = new LinkedHashMap<>();
            private final Map<String, FieldFloat> fvalues = new LinkedHashMap<>();

            public Builder setCategory(int value) {
                category = value;
                return this;
            }

            public Builder setType(int value) {
                type = value;
                return this;
            }

            public Builder setTimestamp(long value) {
                timestamp = value;
                return this;
            }

            public Builder setApiRatio(int value) {
                apiRatio = value;
                return this;
            }

            public Builder setIdRawValue(String value) {
                // Throws NullPointerException just as Wire.notNull does in the other setters.
                if (value == null) {
                    throw new NullPointerException();
                }
                idRawValue = value;
                return this;
            }

            public Builder putTags(String key, String value) {
                tags.put(Wire.notNull(key), Wire.notNull(value));
                return this;
            }

            public Builder putAllTags(Map<String, String> values) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    // Goes through putTags, so a null key or value throws partway through and the
                    // pairs before it stay added.
                    putTags(e.getKey(), e.getValue());
                }
                return this;
            }

            public Builder putAllExtras(Map<String, String> values) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    // Applies the same null rule as putTags, written out inline.
                    extras.put(Wire.notNull(e.getKey()), Wire.notNull(e.getValue()));
                }
                return this;
            }

            public Builder putAllLvalues(Map<String, FieldLong> values) {
                for (Map.Entry<String, FieldLong> e : values.entrySet()) {
                    // Stores the given FieldLong objects themselves; they are immutable, so the
                    // caller cannot change them afterwards.
                    lvalues.put(Wire.notNull(e.getKey()), Wire.notNull(e.getValue()));
                }
                return this;
            }

            public Builder putAllFvalues(Map<String, FieldFloat> values) {
                for (Map.Entry<String, FieldFloat> e : values.entrySet()) {
                    fvalues.put(Wire.notNull(e.getKey()), Wire.notNull(e.getValue()));
                }
                return this;
            }

            public Data build() {
                // Each build takes a snapshot, so one Builder can keep collecting and build again.
                return new Data(this);
            }
        }
    }

    public static final class Metric {
        private final int version;
        private final long reportTimeMs;
        private final int randNum;
        private final long crc32;
        private final String app;
        private final String bizSide;
        private final Map<String, String> commonTags;
        private final List<Data> datas;

        private Metric(Builder b) {
            version = b.version;
            reportTimeMs = b.reportTimeMs;
            randNum = b.randNum;
            crc32 = b.crc32;
            app = b.app;
            bizSide = b.bizSide;
            // Copies, as Data does, so the tags and the list are fixed at build time; the Data
            // items themselves are shared.
            commonTags = Collections.unmodifiableMap(new LinkedHashMap<>(b.commonTags));
            datas = Collections.unmodifiableList(new ArrayList<>(b.datas));
        }

        public int getVersion() {
            return version;
        }

        public long getReportTimeMs() {
            return reportTimeMs;
        }

        public int getRandNum() {
            return randNum;
        }

        public long getCrc32() {
            return crc32;
        }

        public String getApp() {
            return app;
        }

        public String getBizSide() {
            return bizSide;
        }

        public Map<String, String> getCommonTagsMap() {
            return commonTags;
        }

        public List<Data> getDatasList() {
            return datas;
        }

        public int getDatasCount() {
            return datas.size();
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return Wire.write(out -> {
                // Follows the same rule as Data: fields at 0 or "" are left out.
                if (version != 0) out.writeInt32(1, version);
                if (reportTimeMs != 0) out.writeInt64(2, reportTimeMs);
                if (randNum != 0) out.writeInt32(3, randNum);
                // crc32 is written as a plain int64 set by the caller; nothing in this class
                // computes or checks it.
                if (crc32 != 0) out.writeInt64(4, crc32);
                if (!app.isEmpty()) out.writeString(5, app);
                if (!bizSide.isEmpty()) out.writeString(6, bizSide);
                Wire.writeStringMap(out, 7, commonTags);
                for (Data d : datas) {
                    // Each Data is serialized here and nested as length-delimited field 8.
                    out.writeByteArray(8, d.toByteArray());
                }
            });
        }

        public static Metric parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            Builder b = newBuilder();
            Wire.read(bytes, (in, tag) -> {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: b.setVersion(in.readInt32()); return true;
                    case 2: b.setReportTimeMs(in.readInt64()); return true;
                    case 3: b.setRandNum(in.readInt32()); return true;
                    case 4: b.setCrc32(in.readInt64()); return true;
                    case 5: b.setApp(in.readString()); return true;
                    case 6: b.setBizSide(in.readString()); return true;
                    case 7: Wire.readStringEntry(in, b.commonTags); return true;
                    // Each nested Data is parsed on the spot, and its own unknown fields are
                    // dropped.
                    case 8: b.addDatas(Data.parseFrom(in.readByteArray())); return true;
                    default: return false;
                }
            });
            return b.build();
        }

        public static final class Builder {
            private int version;
            private long reportTimeMs;
            private int randNum;
            private long crc32;
            private String app = "";
            private String bizSide = "";
            private final Map<String, String> commonTags = new LinkedHashMap<>();
            private final List<Data> datas = new ArrayList<>();

            public Builder setVersion(int value) {
                version = value;
                return this;
            }

            public Builder setReportTimeMs(long value) {
                reportTimeMs = value;
                return this;
            }

            public Builder setRandNum(int value) {
                randNum = value;
                return this;
            }

            public Builder setCrc32(long value) {
                crc32 = value;
                return this;
            }

            public Builder setApp(String value) {
                // A null app or bizSide throws at once; "" means none and is then not written.
                app = Wire.notNull(value);
                return this;
            }

            public Builder setBizSide(String value) {
                bizSide = Wire.notNull(value);
                return this;
            }

            public Builder putCommonTags(String key, String value) {
                commonTags.put(Wire.notNull(key), Wire.notNull(value));
                return this;
            }

            /**
             * A null entry throws partway through, as in putAllTags, leaving the earlier pairs
             * added.
             */
            public Builder putAllCommonTags(Map<String, String> values) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    putCommonTags(e.getKey(), e.getValue());
                }
                return this;
            }

            public Builder addDatas(Data value) {
                // A null Data throws; the list keeps duplicates and insertion order.
                datas.add(Wire.notNull(value));
                return this;
            }

            public int getDatasCount() {
                // Counts what has been added so far, before build.
                return datas.size();
            }

            public Metric build() {
                return new Metric(this);
            }
        }
    }

    /**
     * Wire-format helpers shared by the PMM and app-connect messages.
     */
    public static final class Wire {
        private Wire() {
        }

        /**
         * Receives the stream to fill; Wire.write flushes it and takes the bytes afterwards, so a
         * writer need not flush.
         */
        public interface Writer {
            void write(CodedOutputStream out) throws IOException;
        }

        /**
         * Called once per tag read. When it returns true, the reader must have consumed the whole
         * field, or the next tag read starts in the wrong place.
         */
        public interface FieldReader {
            /**
             * @return false when the field is not known, so it is skipped.
             */
            boolean read(CodedInputStream in, int tag) throws IOException;
        }

        /**
         * Returns its argument so it can wrap a value inline; null throws NullPointerException.
         */
        public static <T> T notNull(T value) {
            if (value == null) {
                throw new NullPointerException();
            }
            return value;
        }

        public static byte[] write(Writer writer) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                CodedOutputStream out = CodedOutputStream.newInstance(bytes);
                // Runs the writer into an in-memory buffer.
                writer.write(out);
                // Pushes CodedOutputStream's internal buffer into the byte stream; without it, the
                // last buffered bytes would be missing from the result.
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                // An IOException from the writer surfaces as an unchecked RuntimeException, so
                // toByteArray declares no exception.
                throw new RuntimeException("Serializing to a byte array threw an IOException", e);
            }
        }

        public static void read(byte[] bytes, FieldReader reader) throws InvalidProtocolBufferException {
            try {
                CodedInputStream in = CodedInputStream.newInstance(bytes);
                while (true) {
                    // readTag returns 0 at the end of the input, which ends the loop.
                    int tag = in.readTag();
                    if (tag == 0) {
                        break;
                    }
                    // Unknown fields are skipped. skipField returns false on an end-group tag,
                    // which also ends the loop and leaves the rest unread.
                    if (!reader.read(in, tag) && !in.skipField(tag)) {
                        break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Caught first because it is itself an IOException; it passes through unchanged.
                throw e;
            } catch (IOException | RuntimeException e) {
                // Any other failure inside a reader, including a RuntimeException such as a
                // NullPointerException, reaches the caller as InvalidProtocolBufferException
                // carrying the same message.
                throw new InvalidProtocolBufferException(e.getMessage());
            }
        }

        public static void writeStringMap(CodedOutputStream out, int field, Map<String, String> map) throws IOException {
            for (Map.Entry<String, String> e : map.entrySet()) {
                final String value = e.getValue();
                // Each pair becomes a small message, key as field 1 and value as field 2, and goes
                // out as one length-delimited record of the given field, so a map of three pairs
                // gives three records.
                byte[] entry = write(o -> {
                    o.writeString(1, e.getKey());
                    o.writeString(2, value);
                });
                out.writeByteArray(field, entry);
            }
        }

        /**
         * Uses the same entry layout with a message value: the nested bytes become
         * length-delimited field 2.
         */
        public static void writeEntry(CodedOutputStream out, int field, String key, byte[] message) throws IOException {
            byte[] entry = write(o -> {
                o.writeString(1, key);
                o.writeByteArray(2, message);
            });
            out.writeByteArray(field, entry);
        }

        public static void readStringEntry(CodedInputStream in, Map<String, String> into) throws IOException {
            // One-element arrays let the lambda set the key and value; both start as "", so a
            // missing half is stored as "", as in proto3.
            String[] key = {""};
            String[] value = {""};
            read(in.readByteArray(), (e, tag) -> {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: key[0] = e.readString(); return true;
                    case 2: value[0] = e.readString(); return true;
                    default: return false;
                }
            });
            // A repeated key replaces the earlier value, so the last entry seen wins.
            into.put(key[0], value[0]);
        }

        /**
         * Reads a map entry whose value is a message; the key goes to key[0], the message bytes are
         * returned.
         */
        public static byte[] readEntry(CodedInputStream in, String[] key) throws IOException {
            // Reset so that a reused array never carries a key over from an earlier entry.
            key[0] = "";
            // Starts empty, so an entry without a value yields an empty message, which parses to a
            // FieldLong or FieldFloat with no values.
            byte[][] value = {new byte[0]};
            read(in.readByteArray(), (e, tag) -> {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1: key[0] = e.readString(); return true;
                    case 2: value[0] = e.readByteArray(); return true;
                    default: return false;
                }
            });
            return value[0];
        }
    }
}
