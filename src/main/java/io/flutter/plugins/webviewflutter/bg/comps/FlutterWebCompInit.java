/*
 * Tracks which files each web component package holds, after asking the container package service
 * to fetch the latest versions of a list of component ids. init checks a remote flow-control
 * switch, keeps the id list and starts the fetch with a FetchListener bound to this instance.
 * onFetchResult, given an instance, logs one result and then reads that component's file names
 * from VitaManager into componentFilesMap. The map is created lazily on the first result, and one
 * shared instance comes from getInstance.
 */
package io.flutter.plugins.webviewflutter.bg.comps;

import com.melvetor.bg.mbasic.containerpackage.ContainerPackageApi;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import xmg.mobilebase.web_asset.core.IFetcherListener;
import xmg.mobilebase.arch.vita.VitaManager;

public class FlutterWebCompInit {
    private static final String TAG = "FlutterWebViewCompInit";

    public List<String> compIdList;

    public boolean abH5ComponentPackage = false;

    public HashMap<String,HashSet<String>> componentFilesMap;

    private void initCompFilesHashSet(String compId) {
        if (componentFilesMap == null) {
            componentFilesMap  = new HashMap<>();
        }
        try {
            // If the file list is null, any earlier entry for compId is kept. An IOException is
            // logged and also leaves the map unchanged.
            String[] comFiles = VitaManager.get().getComponentFiles(compId);
            if (comFiles != null) {
                componentFilesMap.put(compId, new HashSet<>(Arrays.asList(comFiles)));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"init error componentFilesMap.compId:"+compId);
        }
    }

    public void init(List<String> list) {
        // A null or empty list returns before the switch is read, so abH5ComponentPackage keeps
        // its previous value.
        if(list == null || list.size() == 0) {
            Log.d(TAG, "Fetch Comps:compId error:compIdList empty");
            return;
        }

        // The switch defaults to false, so the fetch only starts when remote config turns it on.
        abH5ComponentPackage = ModuleApi.get(RemoteConfigApi.class).isFlowControl("ab_h5_component_package",false);
        if (!abH5ComponentPackage) {
            Log.d(TAG, "Fetch Comps:compId ab close");
            return;
        }

        this.compIdList = list;
        ModuleApi.get(ContainerPackageApi.class).fetchLatestComps(list, new FetchListener(this),true);
    }

    private void logFetchResult(String compId, IFetcherListener.UpdateResult updateResult,String errorMsg) {
        Log.d(TAG,"Fetch Comps:"+"compId:"+compId+",updateResult:"+updateResult+",errorMsg:"+errorMsg);

        // The file set is reread whatever updateResult or errorMsg says, so a failed update still
        // records the files on disk.
        initCompFilesHashSet(compId);
    }

    public static void onFetchResult(FlutterWebCompInit compInit, String compId,IFetcherListener.UpdateResult updateResult,String errorMsg) {
        compInit.logFetchResult(compId,updateResult,errorMsg);
    }

    public static FlutterWebCompInit getInstance() {
        return MInstanceHolder.mInstance;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates exactly one instance.
     */
    private static final class MInstanceHolder {
        static final FlutterWebCompInit mInstance = new FlutterWebCompInit();
    }
}
