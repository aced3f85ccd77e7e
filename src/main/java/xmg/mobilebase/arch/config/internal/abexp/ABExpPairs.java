/*
 * Defines the experiment entry types and holds two pieces of mutable state. The first is the
 * tracking-report configuration parsed from the remote config key "ab_center.new_report_config".
 * The second is a "monica" protocol mapping each experiment key to a tag and a list of page
 * identifiers. getTrackConfigs returns the cached parse or reparses it, registering one listener
 * that replaces the cache when the value changes. applyMonicaUpdate parses a colon-separated
 * "version:+adds:-removes" string, applies the edits to a copy, and assigns the copy to
 * monicaProtocol only at the end.
 */
package xmg.mobilebase.arch.config.internal.abexp;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import log.Logger;

import app.callback4.TripleListener;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.util.Objects;

public class ABExpPairs {
    /**
     * The last update string that was fully applied; an identical string is skipped at once.
     */
    private String lastConfig;

    private MonicaProtocol monicaProtocol = new MonicaProtocol();

    /**
     * Tagged holder whose kind field tells which payload is set: 1 for an item, 2 for a string
     * list.
     */
    public static class ABExpEntry {

        ABExpEntry(ABExpItem abExpItem) {
            this.item = abExpItem;
            this.kind = 1;
        }

        ABExpEntry(List<String> strList) {
            this.stringList = strList;
            this.kind = 2;
        }

        static ABExpEntry ofItem(ABExpItem abExpItem) {
            return new ABExpEntry(abExpItem);
        }


        public int kind;
        public ABExpItem item;
        public List<String> stringList;
    }

    /**
     * Gson-mapped experiment record; the single-letter JSON names map onto the field names shown.
     */
    public static class ABExpItem {
        @SerializedName("k")
        @Nullable
        public String key;
        @SerializedName("v")
        @Nullable
        public String value;
        @SerializedName("t")
        @Nullable
        public String tag;

        @Nullable
        @SerializedName("d")
        public boolean delete;
        @Nullable
        @SerializedName("s")
        public int strategy;
        @Nullable
        @SerializedName("vd")
        public String valueDigest;
        @Nullable
        @SerializedName("e")
        public int encrypt;

        @Nullable
        @SerializedName("ri")
        public List<String> inSites;
        @Nullable
        @SerializedName("ro")
        public List<String> outSides;

        @Override
        public String toString() {
            return "ABExpItem{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    ", tag='" + tag + '\'' +
                    ", delete=" + delete +
                    ", strategy=" + strategy +
                    ", valueDigest='" + valueDigest + '\'' +
                    ", encrypt=" + encrypt +
                    ", inSites=" + inSites +
                    ", outSides=" + outSides +
                    '}';
        }
    }

    private static class MonicaProtocol implements Serializable {
        public String version = "";
        public Map<String, ProtocolContent> content;

        /**
         * Shallow copy: the new map holds the same ProtocolContent objects, and null content stays
         * null. Removals and puts on the copy therefore leave the source map untouched.
         */
        public static MonicaProtocol copy(MonicaProtocol protocol) {
            MonicaProtocol newProto = new MonicaProtocol();
            newProto.version = protocol.version;
            if (protocol.content != null) {
                newProto.content = new ConcurrentHashMap<>(protocol.content.size());
                newProto.content.putAll(protocol.content);
            }

            return newProto;
        }
    }

    private static class ProtocolContent implements Serializable {
        public String tag;
        public List<String> pageSnList;
    }

    private List<AbExpTrackConfigModel> trackConfigs = new CopyOnWriteArrayList<>();
    /**
     * Replaced wholesale on each successful parse. After a parse it holds the list Gson builds
     * rather than a CopyOnWriteArrayList.
     */
    private List<AbExpTrackConfigModel> parsedTrackConfigs = new CopyOnWriteArrayList<>();
    /**
     * Set once the change listener is registered, so later reparses do not register it again.
     */
    private AtomicBoolean listenerRegistered = new AtomicBoolean(false);

    /**
     * Empty raw data returns the current list unchanged. JSON that parses to null is replaced by
     * an empty list. A parse exception is logged and the current list is returned; when that
     * happens before registration, no listener has been added yet.
     */
    private List<AbExpTrackConfigModel> parseNewTrackConfig() {
        String rawData = RemoteConfig.getInstance().getString("ab_center.new_report_config", "");
        if (TextUtils.isEmpty(rawData)) {
            Logger.warn("RemoteConfig.ABExpPairs", "parseAbExpTrackNewConfig expTrackDatas is empty");
            return this.parsedTrackConfigs;
        }

        try {
            Gson gson = new Gson();
            this.parsedTrackConfigs = gson.fromJson(rawData, new TypeToken<List<AbExpTrackConfigModel>>() {}.getType());
            // listen config change.
            if (!listenerRegistered.get()) {
                RemoteConfig.getInstance().getBooleanDeferred("ab_center.new_report_config", false, new TripleListener() {
                    @Override
                    public void onTriple(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                        // A null new value keeps the current list; any other value is parsed and
                        // replaces it.
                        if (newValue != null) {
                            ABExpPairs.this.parsedTrackConfigs = gson.fromJson(newValue, new TypeToken<List<AbExpTrackConfigModel>>() {}.getType());
                        }
                    }
                });
                listenerRegistered.set(true);
            }

            if (this.parsedTrackConfigs == null) {
                this.parsedTrackConfigs = new CopyOnWriteArrayList<>();
            }
        } catch (Exception e) {
            Logger.e("RemoteConfig.ABExpPairs", "parseAbExpTrackNewConfig exception", e);
        }

        return this.parsedTrackConfigs;
    }

    public List<AbExpTrackConfigModel> getTrackConfigs() {
        // Only a non-empty list counts as cached, so while the configured list is empty every call
        // reads and parses the remote config again.
        if (parsedTrackConfigs != null && !parsedTrackConfigs.isEmpty()) {
            return parsedTrackConfigs;
        }

        return parseNewTrackConfig();
    }

    /**
     * monica app端计算逻辑
     * version:monica版本，用于比较版本差异
     * add：增量
     * remove：减量
     *
     * monica版本不一致，清空protocol
     * add:
     * 特征以+开头，以英文分号；分割
     * 增量格式为：exp_key,tag,pageSn1&pageSn2&pageSn3
     * exp_key,tag,pageSn1p三个字段均不能为空
     * remove：
     * 特征以-开头，以英文分号；分割
     */
    public synchronized void applyMonicaUpdate(@NonNull String monicaConf, String currentVer) {
        // synchronized so concurrent updates run one after another against the same
        // monicaProtocol. An unchanged string returns before any parsing.
        if(Objects.equals(this.lastConfig, monicaConf)) {
            return;
        }

        // Example: "v2:+k1,t1,p1&p2;k2,t2,p3:-k3" gives version "v2", adds "+k1,t1,p1&p2;k2,t2,p3"
        // and removes "-k3". String.split drops trailing empty parts, so "v2:+k1,t1,p1:" has only
        // two parts and is ignored. The remove part must be present, e.g. "-".
        String[] monicaData = monicaConf.split(":");
        if (monicaData.length < 3) {
            return;
        }
        String version = monicaData[0];
        // With a local version, an incoming string for any other version is dropped entirely.
        // Content accumulated under a different version is discarded before the new edits apply.
        if (!TextUtils.isEmpty(currentVer)) {
            if (!Objects.equals(version, currentVer)) {
                Logger.infoFormat("RemoteConfig.ABExpPairs", "monica Incoming version %s isn't equals to local version %s", monicaConf, currentVer);
                return;
            }
            // 版本不一致，清理数据
            if(!Objects.equals(monicaProtocol.version, currentVer)) {
                Logger.infoFormat("RemoteConfig.ABExpPairs", "current monica version %s isn't equals to localVer: %s, clear current monica proto data.", monicaProtocol.version, currentVer);
                monicaProtocol = new MonicaProtocol();
            }
        } else {
                // Without a local version the incoming version is the reference. A change from the
                // stored version discards the existing content, so the adds start from an empty
                // map.
                if(!Objects.equals(monicaProtocol.version, version)) {
                    Logger.infoFormat("RemoteConfig.ABExpPairs", "localVer is empty, Incoming version: %s; current version: %s. clear current data.", version, monicaProtocol.version);
                    monicaProtocol = new MonicaProtocol();
                }
        }

        String addConfs = monicaData[1];
        String removeConfs = monicaData[2];

        // 内存数据的浅拷贝，copy on write
        MonicaProtocol temp = MonicaProtocol.copy(monicaProtocol);
        temp.version = version;

        // A lone "+" is a no-op. Each ";"-separated entry needs three comma fields, all non-empty,
        // and fields past the third are ignored. Example: "k1,t1,p1&p2" stores k1 → tag t1, pages
        // [p1, p2]. A repeated key keeps its last entry.
        if (addConfs != null && addConfs.length() > 1 && addConfs.startsWith("+")) {
            addConfs = addConfs.substring(1);
            String[] addConfArr = addConfs.split(";");
            for (String addConf : addConfArr) {
                if (addConf == null) {
                    continue;
                }

                String[] confItem = addConf.split(",");
                if (confItem.length < 3) {
                    continue;
                }

                String expKey = confItem[0];
                String tag = confItem[1];
                String pageSn = confItem[2];

                if (TextUtils.isEmpty(expKey) || TextUtils.isEmpty(tag) ||TextUtils.isEmpty(pageSn)) {
                    continue;
                }

                if (temp.content == null) {
                    // Capacity is sized from the number of add entries, counting the ones skipped.
                    temp.content = new ConcurrentHashMap<>(addConfArr.length);
                }

                ProtocolContent protocolContent = new ProtocolContent();
                protocolContent.tag = tag;
                // Arrays.asList returns a fixed-size list backed by the split array.
                protocolContent.pageSnList = Arrays.asList(pageSn.split("&"));

                temp.content.put(expKey, protocolContent);
            }
        }

        // Removals run after the adds, so a key that is both added and removed in one update ends
        // up absent. A lone "-" removes nothing.
        if (removeConfs != null && removeConfs.length() > 1 && removeConfs.startsWith("-")) {
            removeConfs = removeConfs.substring(1);
            String[] removeConfArr = removeConfs.split(";");
            for (String rkey : removeConfArr) {
                if (TextUtils.isEmpty(rkey) || temp.content == null) {
                    continue;
                }
                temp.content.remove(rkey);
            }
        }

        // lastConfig is set only after a full pass, so a string rejected by an early return is
        // parsed again when it arrives next.
        this.monicaProtocol = temp;
        this.lastConfig = monicaConf;
    }
}
