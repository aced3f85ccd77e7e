/*
 * Supplies device info for Flutter pages: extra params are read from the "tms_flutter" store
 * channel, and the user agent and flavor code are returned through the getImei and getLanguage
 * methods.
 */
package com.melvetor.bg.app.provider;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import app.channel.TmsChannel;
import deviceinfo.DeviceInfo2;
import app.debug.KvStore;

import java.util.HashMap;
import java.util.Map;

public class FlutterProvider extends BaseProvider implements DeviceInfo2 {
    @Override
    public Map<String, String> getExtraParams() {
        Map<String, String> map = new HashMap<>();
        KvStore store = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"));
        String page_stack = store.getString("apm_info_page_stack");
        String page_name = store.getString("apm_info_page_name");
        String page_path = store.getString("apm_info_page_path");
        map.put("page_stack", page_stack);
        // The stored page name goes out as lastPageUrl and the page path as lastPageSn, so the
        // keys differ from the stored names.
        map.put("lastPageUrl", page_name);
        map.put("lastPageSn", page_path);
        return map;
    }

    @Override
    public String getImei() {
        return TmsNetworkInfoProvider.getUserAgent();
    }

    @Override
    public String getLanguage() {
        // Yields the text "233", the fixed flavor code.
        return String.valueOf(BaseProvider.getFlavorCode());
    }
}
