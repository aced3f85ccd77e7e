/*
 * Provides static lookup tables keyed by push handler class name, telling callers which handlers
 * are listed, their business-type sets and the processes each should register in. The static
 * initializer creates the four collections and then calls initTitan. Each query reads these shared
 * collections directly.
 */
package xmg.mobilebase.basiccomponent.titan.annotations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.titan_annotations.TitanPushProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TitanPushHandlerCollection {
    public static final int UNKNOW = -1;
    static final List<String> titanHandlerClassNameLists;
    static final Map<String, Boolean> pushProcBackUpMap;
    static final Map<String, Set<Integer>> biztypeMap;
    static final Map<String, Set<String>> pushMsgReceiveProc;

    public TitanPushHandlerCollection() {
    }

    @Nullable
    public static final List<String> getTitanPushHandlerLists() {
        // Returns the shared list itself, so a change made by one caller is seen by every other
        // caller.
        return titanHandlerClassNameLists;
    }

    @Nullable
    public static final Set<Integer> getBiztype(@Nullable String className) {
        return className != null && biztypeMap.containsKey(className) ? biztypeMap.get(className) : null;
    }

    /**
     * Returns true when the name is null, has no entry, or maps to a null set; otherwise it
     * returns true only if the set holds the MAIN process name.
     */
    public static boolean registerInMainProc(@Nullable String className) {
        if (className != null && pushMsgReceiveProc.containsKey(className)) {
            Set<String> receiveProcs = pushMsgReceiveProc.get(className);
            if (receiveProcs != null) {
                return receiveProcs.contains(TitanPushProcess.MAIN.getName());
            }
        }

        return true;
    }

    /**
     * Returns false when the name is null or has no entry in the map.
     */
    public static boolean registerInTitanProc(@Nullable String className) {
        return className != null && pushProcBackUpMap.containsKey(className) ? pushProcBackUpMap.get(className) : false;
    }

    @NonNull
    public static String printDetail() {
        return "titanHandlerClassNameLists:" + titanHandlerClassNameLists.toString() + "pushProcBackUpMap:" + pushProcBackUpMap.toString() + "biztypeMap:" + biztypeMap.toString() + "pushMsgReceiveProc:" + pushMsgReceiveProc.toString();
    }

    private static void initTitan() {
    }

    static {
        titanHandlerClassNameLists = new ArrayList<>();
        pushProcBackUpMap = new HashMap<>();
        biztypeMap = new HashMap<>();
        pushMsgReceiveProc = new HashMap<>();
        initTitan();
    }
}
