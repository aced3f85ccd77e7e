/*
 * A caller either builds a new DownloadTask record from a request or adopts a stored one. enqueue
 * and resume register it with IrisDownloadManager under its caller id and then call start. start
 * creates the engine task once, saves the record again with the engine's id, and enqueues the
 * engine task with a speed listener that wraps a fresh Iris listener. getCallerInfo copies the
 * engine's current status into the record before converting it. updatePriority changes only the
 * record's priority, not the engine task that start already configured.
 */
package caller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.UUID;

import app.config6.AppContext;
import app.iris.listener.DownloadTaskCallback;
import app.iris.listener.DownloadTaskListener;

import xmg.mobilebase.iris.DownloadTask;
import xmg.mobilebase.iris.DownloadTaskManager;
import xmg.mobilebase.iris.IrisDownloadManager;
import xmg.mobilebase.iris.IrisLogger;
import xmg.mobilebase.iris.IrisUtils;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisCallerHolder;
import xmg.mobilebase.irisinterface.IrisCallerInfo;
import xmg.mobilebase.irisinterface.IrisRequest;
import xmg.mobilebase.irisinterface.IrisResult;
import xmg.mobilebase.putils.Md5Utils;

/**
 * One caller of a download: it keeps the task record (DownloadTask) in the task store, runs the
 * download on the engine task (am_okdownload) into the cache file under the default save path,
 * and reports through the Iris listener it creates. A caller is made from a request, or from a
 * stored record to pick up a download again.
 */
public class IrisCaller implements IrisCallerHolder<IrisResult> {
    private static final String TAG = "Iris.Caller";

    @Nullable
    private final IrisRequest request;
    @NonNull
    private final DownloadTask taskInfo;
    @NonNull
    private final String callerId;
    @Nullable
    private am_okdownload.DownloadTask innerTask;
    @Nullable
    private DownloadTaskCallback listener;

    public IrisCaller(@NonNull IrisRequest request) {
        this.request = request;
        // A random UUID gives each new request its own id. It becomes the record's id and the key
        // under which the caller is registered.
        this.callerId = UUID.randomUUID().toString();
        // An empty save dir in the request falls back to the default save path.
        String saveDir = !TextUtils.isEmpty(request.getSaveDir()) ? request.getSaveDir() : IrisUtils.getDefaultSavePath();
        // The cache file name is the MD5 of the URL, so the same URL always gives the same name.
        // The verify MD5 is kept only when the request asks for the check.
        this.taskInfo = new DownloadTask(callerId, request.getUrl())
                .setBusinessId(request.getBusiness())
                .setCallerTag(request.getTag())
                .setSaveFolder(saveDir)
                .setAppData(request.getAppData())
                .setVerifyMd5(request.isCheckMd5() ? request.getMd5() : null)
                .setCacheFilename(Md5Utils.md5Of(request.getUrl()));
        this.taskInfo.setFileName(request.getFileName());
        this.taskInfo.setStatus(1);
        this.taskInfo.setIrisPriority(request.getPriority());
    }

    public IrisCaller(@NonNull DownloadTask taskInfo) {
        this.request = null;
        this.taskInfo = taskInfo;
        // A caller rebuilt from a stored record keeps that record's id, so it registers under the
        // same key as before.
        this.callerId = taskInfo.getId();
    }

    @Nullable
    @Override
    public IrisRequest getCall() {
        return request;
    }

    /**
     * Stores the record, registers the caller and starts the download.
     *
     * @return the caller's id, which later finds the download again.
     */
    @NonNull
    @Override
    public String enqueue(@Nullable IrisCallback<IrisResult> callback) {
        // The record is saved before the engine task exists. start saves it again once the
        // engine's id is known.
        DownloadTaskManager.getInstance().saveTask(taskInfo);
        IrisDownloadManager.putCaller(callerId, this);
        start(callback);
        return callerId;
    }

    @Override
    public void resume(@Nullable IrisCallback<IrisResult> callback) {
        // Unlike enqueue, resume does not save the record before starting.
        IrisDownloadManager.putCaller(callerId, this);
        start(callback);
    }

    /**
     * synchronized keeps two starts of one caller from both seeing innerTask as null and creating
     * two engine tasks.
     */
    private synchronized void start(@Nullable IrisCallback<IrisResult> callback) {
        IrisUtils.ensureSavePathDirectory();
        taskInfo.setStartTime(System.currentTimeMillis()).setNetworkType(currentNetworkType());
        // Each start makes a new listener and stores it in the field, replacing the one
        // getListener returned before.
        listener = IrisUtils.createListener(taskInfo);
        listener.setCallback(callback);
        if (innerTask == null) {
            // The engine task writes to the default save path under the cache file name, whatever
            // folder the record holds.
            innerTask = new am_okdownload.DownloadTask(taskInfo.getUrl(), new File(IrisUtils.getDefaultSavePath()),
                    taskInfo.getCacheFilename());
            innerTask.setTaskId(taskInfo.getBusinessId());
            innerTask.setIrisPriority(taskInfo.getIrisPriority());
            // Copying the engine's id into the record and saving it ties the stored record to this
            // engine task.
            taskInfo.setInnerId(innerTask.getId());
            DownloadTaskManager.getInstance().saveTask(taskInfo);
        }
        DownloadTaskListener bunch = IrisUtils.createSpeedListener(innerTask.getId());
        bunch.addListener(listener);
        IrisLogger.info(TAG, "start caller:" + callerId + " url:" + taskInfo.getUrl());
        innerTask.enqueue(bunch);
    }

    @NonNull
    @Override
    public IrisCallerInfo getCallerInfo() {
        // Before the first start there is no engine task, so the stored status is returned
        // unchanged.
        if (innerTask != null) {
            taskInfo.setStatus(IrisUtils.getStatusCode(innerTask));
        }
        return taskInfo.toCallerInfo();
    }

    @NonNull
    public String getCallerId() {
        return callerId;
    }

    @Nullable
    public am_okdownload.DownloadTask getInnerTask() {
        return innerTask;
    }

    @Nullable
    public DownloadTaskCallback getListener() {
        return listener;
    }

    @NonNull
    public DownloadTask getTaskInfo() {
        return taskInfo;
    }

    public int getIrisPriority() {
        return taskInfo.getIrisPriority();
    }

    /**
     * A new priority is taken when cover is set or it is higher than the current one.
     */
    public boolean updatePriority(int newIrisPriority, boolean cover) {
        // With a current priority of 5, a new 3 or 5 is refused unless cover is set, while a new 7
        // is taken.
        if (!cover && newIrisPriority <= taskInfo.getIrisPriority()) {
            return false;
        }
        taskInfo.setIrisPriority(newIrisPriority);
        return true;
    }

    private static int currentNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Gives -1 when there is no connected active network, otherwise the ConnectivityManager
        // type of that network.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
