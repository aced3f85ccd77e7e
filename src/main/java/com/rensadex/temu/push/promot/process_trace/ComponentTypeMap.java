/*
 * Builds a lookup from fully qualified component class names to the numeric types that
 * ProcessTrace.getComponentType reports; names not listed there become -1.
 */
package com.rensadex.temu.push.promot.process_trace;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.mars.xlog.PLog;

/**
 * 常见唤醒组件映射
 */
public class ComponentTypeMap {
    /**
     * Each call allocates a new HashMap, so a caller can change the result without affecting later
     * calls.
     */
    public static Map<String, Integer> getComponentTypes() {
        Map<String, Integer> componentTypes = new HashMap<>();
        try {
            componentTypes.put("com.rensadex.temu.receiver.tea.SystemReceiver", 1);
            componentTypes.put("xmg.mobilebase.ipc.ipcinvoker.service.TitanProcessIPCService", 2);
            componentTypes.put("xmg.mobilebase.basiccomponent.titan.service.ServiceNative", 3);
            componentTypes.put("com.rensadex.temu.service.farseer.LifeCycleJobService", 4);
            componentTypes.put("com.rensadex.temu.service.tide.UserModuleService", 5);
        } catch (NoClassDefFoundError e) {
            PLog.e(ProcessTrace.TAG, e);
        }
        return componentTypes;
    }
}
