/*
 * Downloads AI model components and native libraries through the host's file system, fills an
 * optional report record with status, elapsed time and error codes, and hands a numeric result
 * code to a fail callback. downloadModel resolves one component name, downloads it and checks that
 * a local path exists. downloadSo downloads a batch of libraries, loads each as it arrives, and
 * reports 0 only once none of the batch is still unloaded. downloadSoIfMissing first computes the
 * missing set, skips the download when it is empty, and re-checks after downloadSo reports. Both
 * download methods call callback.onFail() once their early checks pass and before the download
 * starts, then deliver the outcome through callback(code).
 */
package xmg.mobilebase.almighty.ai.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import almighty.host.AlmightyHost;
import almighty.util.StringUtils;
import soloader.SoLibraryLoader;
import log.Logger;
import report.AiReporter;
import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.bean.AlmightyDownloadPriority;
import xmg.mobilebase.almighty.bean.AlmightyFailCallback;
import xmg.mobilebase.almighty.file.AlmightyFileSystem;
import xmg.mobilebase.almighty.file.listener.AlmightyFileDownloadListener;
import xmg.mobilebase.almighty.ai.AiRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @Description 下载等资源管理
 */
public class ResourceHelper {

    /**
     * 下载模型资源
     *
     * @param callback 下载结果的回调
     */
    public static void downloadModel(@NonNull final AiRequest request,
                                     @Nullable final AiReporter.Record reportInfo,
                                     @NonNull final AlmightyFailCallback<Integer> callback) {
        // A non-empty model id wins: the component name comes from the model manager's lookup, and
        // the request's own component name is used only when the model id is empty. If the lookup
        // returns an empty name, the method still ends with 106.
        String componentName = StringUtils.isEmpty(request.getModelId()) ? request.getComponentName() :
                AlmightyAiModelManager.getComponentNameByModelId(request.getModelId());
        if (StringUtils.isEmpty(componentName)) {
            Logger.info("Almighty.AlmightyAiResourceHelper", "downloadModel: componentName is null");
            callback.callback(106);
            return;
        }

        // Every early return above and here reports a code through callback(code) without calling
        // onFail().
        final AlmightyHost client = AlmightyInstance.getHost();
        if (client == null) {
            Logger.warn("Almighty.AlmightyAiResourceHelper", "downloadModel: almighty client is null");
            callback.callback(2);
            return;
        }

        // A null priority counts as high, so requests without a priority download at high
        // priority.
        boolean isHigh = isHighPriority(request.getPriority());
        Logger.infoFormat("Almighty.AlmightyAiResourceHelper",
                "downloadModel, start download model %s, component:%s", request.getModelId(), componentName);

        client.getReporter();

        // Reached only after both precondition checks, so onFail() precedes every download that is
        // actually started by this method.
        callback.onFail();
        final AlmightyFileSystem fileSystem = client.getFileSystem();
        if (reportInfo != null) reportInfo.componentName = componentName;
        // elapsedRealtime is monotonic, so the measured download cost is not affected by changes
        // to the wall clock.
        final long startTime = SystemClock.elapsedRealtime();
        final String componentNameFinal = componentName;
        // The version is read before the download so onSuccess can compare it with the version
        // afterwards. For example, "3" before and "4" after gives status 1, equal versions give 0,
        // and onFailed records 2.
        final String componentLocalVersion = fileSystem.getVersion(componentName);
        fileSystem.download(Collections.singletonList(componentName),
                new AlmightyFileDownloadListener() {
                    @Override
                    public void onSuccess(@NonNull String name) {
                        // Milliseconds narrowed to int; this only overflows after about 24 days.
                        int downloadCost = (int) (SystemClock.elapsedRealtime() - startTime);
                        if (reportInfo != null) {
                            String componentLatestVersion = fileSystem.getVersion(componentNameFinal);
                            if (StringUtils.equals(componentLocalVersion, componentLatestVersion)) {
                                reportInfo.modelDownloadStatus = 0;
                            } else {
                                reportInfo.modelDownloadStatus = 1;
                            }
                            reportInfo.modelDownloadCost = downloadCost;
                        }

                        // A successful download alone is not enough: if the file system has no
                        // path for the name, the result is 704. Status and cost are already
                        // written to the report at this point.
                        if (StringUtils.isEmpty(fileSystem.getPath(name))) {
                            Logger.infoFormat("Almighty.AlmightyAiResourceHelper",
                                    "downloadModel %s, success: %s, but path not exist",
                                    request.getModelId(), name);

                            if (reportInfo != null) {
                                reportInfo.errorCode = 704;
                            }

                            callback.callback(704);
                            return;
                        }

                        Logger.infoFormat("Almighty.AlmightyAiResourceHelper", "downloadModel %s, success: %s",
                                request.getModelId(), name);

                        callback.callback(0);
                    }

                    @Override
                    public void onFailed(@NonNull String name) {
                        int downloadCost = (int) (SystemClock.elapsedRealtime() - startTime);
                        Logger.infoFormat("Almighty.AlmightyAiResourceHelper", "downloadModel %s, onFailed: %s",
                                request.getModelId(), name);
                        if (reportInfo != null) {
                            reportInfo.errorCode = 702;
                            reportInfo.modelDownloadCost = downloadCost;
                            reportInfo.modelDownloadStatus = 2;
                        }

                        callback.callback(702);
                    }
                }, isHigh, request.getConfigParam());
    }

    @SuppressLint("RestrictedApi")
    public static void downloadSo(@NonNull final Context context, @NonNull final String modelId,
                                  @NonNull final Set<String> soNames, @Nullable final String configParam,
                                  @Nullable final AlmightyDownloadPriority priority,
                                  @Nullable final AiReporter.Record reportInfo,
                                  @NonNull final AlmightyFailCallback<Integer> callback) {
        final AlmightyHost client = AlmightyInstance.getHost();
        if (client == null) {
            Logger.warnFormat("Almighty.AlmightyAiResourceHelper", "downloadSo: almighty client is null, %s", modelId);
            callback.callback(2);
            return;
        }

        // Copied into a list because downloadBatch takes one. Coming from a Set, it has no
        // duplicates, and the same list is re-checked after each load.
        final List<String> soNameArr = new ArrayList<String>(soNames);
        boolean isHigh = isHighPriority(priority);

        Logger.infoFormat("Almighty.AlmightyAiResourceHelper", "downloadSo, start download so %s, model id %s",
                soNameArr.toString(), modelId);

        callback.onFail();
        final long startTime = SystemClock.elapsedRealtime();
        // onSuccess handles one library name at a time. Until every name in soNameArr is loaded,
        // it returns without calling the callback, so callback(0) comes only from the call that
        // completes the set.
        client.getFileSystem()
                .downloadBatch(soNameArr,
                        new AlmightyFileDownloadListener() {
                            @Override
                            public void onSuccess(@NonNull String soName) {
                                int downloadCost = (int) (SystemClock.elapsedRealtime() - startTime);

                                if (reportInfo != null) {
                                    // "pnn" has its own report fields. All other libraries share
                                    // the soName and soDownload fields, so a later library
                                    // overwrites an earlier one's values.
                                    if ("pnn".equals(soName)) {
                                        reportInfo.pnnDownloadStatus = 1;
                                        reportInfo.pnnDownloadCost = downloadCost;
                                    } else {
                                        reportInfo.soDownloadStatus = 1;
                                        reportInfo.soName = soName;
                                        reportInfo.soDownloadCost = downloadCost;
                                    }
                                }

                                // Each library is loaded right after its download. A load failure
                                // reports 701 at once, without waiting for the rest of the batch.
                                boolean loadSo = client.getSoLoader().loadSo(context, soName);
                                if (!loadSo) {
                                    if (reportInfo != null) {
                                        reportInfo.errorCode = 701;
                                    }

                                    Logger.infoFormat("Almighty.AlmightyAiResourceHelper",
                                            "downloadSo, download so success: %s, %s, but load failed!",
                                            soName, modelId);
                                    callback.callback(701);
                                    return;
                                }
                                // Reached only after a successful load.
                                notifySoLoaded(soName);

                                // Checks the whole batch, not just this library, since libraries
                                // may finish in any order.
                                List<String> needSoList = getMissingSoList(context, soNameArr);
                                if (!needSoList.isEmpty()) {
                                    Logger.infoFormat("Almighty.AlmightyAiResourceHelper",
                                            "downloadSo: onSuccess, but has so not exist, %s, %s",
                                            modelId, needSoList.toString());
                                    return;
                                }

                                Logger.infoFormat("Almighty.AlmightyAiResourceHelper",
                                        "downloadSo, onSuccess: %s", modelId);
                                callback.callback(0);
                            }

                            @Override
                            public void onFailed(@NonNull String soName) {
                                int downloadCost = (int) (SystemClock.elapsedRealtime() - startTime);

                                Logger.infoFormat("Almighty.AlmightyAiResourceHelper",
                                        "downloadSo: onFailed: download so failed: %s, %s", soName, modelId);
                                if (reportInfo != null) {
                                    // Every download failure sets 700 on the report, whichever
                                    // library failed. Only the status and cost fields differ
                                    // between "pnn" and other names.
                                    reportInfo.errorCode = 700;
                                    if ("pnn".equals(soName)) {
                                        reportInfo.pnnDownloadStatus = 2;
                                        reportInfo.pnnDownloadCost = downloadCost;
                                    } else {
                                        reportInfo.soDownloadStatus = 2;
                                        reportInfo.soDownloadCost = downloadCost;
                                        reportInfo.soName = soName;
                                    }
                                }

                                callback.callback(700);
                            }
                        }, isHigh, configParam);
    }

    @NonNull
    public static List<String> getMissingSoList(@NonNull Context context, @NonNull List<String> needSoList) {
        List<String> notExistSoList = new ArrayList<String>();
        SoLibraryLoader soLibraryLoader = SoLibraryLoader.getInstance();
        for (String so : needSoList) {
            if (!soLibraryLoader.isSoLoaded(context, so)) {
                notExistSoList.add(so);
            }
        }
        return notExistSoList;
    }

    /**
     * 下载缺失的so
     *
     * @param context 下载的app上下文
     */
    public static void downloadSoIfMissing(@NonNull final Context context, @NonNull final String modelId,
                                           @NonNull final List<String> needSoList, @Nullable final String configParam,
                                           @Nullable final AlmightyDownloadPriority priority,
                                           @Nullable final AiReporter.Record reportInfo,
                                           @NonNull final AlmightyFailCallback<Integer> callback) {
        // A set, so duplicate names in needSoList are requested once.
        final Set<String> notExistSoSet = getMissingSoSet(context, needSoList);

        // When nothing is missing, the method reports 0 immediately: no download and no onFail()
        // call.
        if (notExistSoSet.isEmpty()) {
            callback.callback(0);
            return;
        }

        // Wraps the caller's callback: onFail() is forwarded unchanged, and only the result code
        // is adjusted.
        downloadSo(context, modelId, notExistSoSet, configParam, priority, reportInfo, new AlmightyFailCallback<Integer>() {
            @Override
            public void onFail() {
                callback.onFail();
            }

            @Override
            public void callback(@NonNull Integer code) {
                // SO下载成功但仍有SO缺失时，视为加载SO失败
                int result = code == 0 && !getMissingSoSet(context, needSoList).isEmpty() ? 701 : code;

                // A non-zero code passes through as is. A 0 becomes 701 when the re-check still
                // finds a library. For example, code 0 with a missing set of {"a"} gives 701,
                // while code 700 stays 700.
                callback.callback(result);
            }
        });
    }

    @NonNull
    public static Set<String> getMissingSoSet(@NonNull Context context, @NonNull List<String> needSoList) {
        SoLibraryLoader soLibraryLoader = SoLibraryLoader.getInstance();
        Set<String> notExistSoSet = new HashSet<String>(needSoList.size());
        for (String so : needSoList) {
            if (!soLibraryLoader.isSoLoaded(context, so)) {
                notExistSoSet.add(so);
            }
        }

        // The existence pass runs only when the load pass found nothing, so the two kinds of
        // results are never mixed.
        if (notExistSoSet.isEmpty()) {
            for (String so : needSoList) {
                if (!soLibraryLoader.isSoExist(so)) {
                    notExistSoSet.add(so);
                }
            }
        }

        return notExistSoSet;
    }


    /**
     * 通知SO加载完成的事件
     *
     * @param fileName SO文件的名称
     */
    static void notifySoLoaded(String fileName) {
        // Package-private, called by downloadSo after each successful load.
        consumeSo(fileName);
    }

    // 空实现
    private static void consumeSo(@NonNull String soName) {
    }

    public static boolean isHighPriority(@Nullable AlmightyDownloadPriority priority) {
        // True for null or HIGH, false for any other value. Both download methods pass this flag
        // to the file system.
        return priority == null || priority == AlmightyDownloadPriority.HIGH;
    }
}
