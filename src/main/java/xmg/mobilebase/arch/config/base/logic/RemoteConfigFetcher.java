/*
 * Downloads and installs new remote configuration snapshots when a newer config version (cv) is
 * announced. enqueue runs on the caller's thread: it filters the incoming cv and hands a task to a
 * single shared executor. processIncomingCv then drives doExecute on that worker, which takes a
 * cross-process lock and builds a diff or full URL. It then runs download, decrypt and decompress
 * in that order, and the data ends in applyDiff or saveNewConfig. One UpgradeEntity per attempt
 * carries the versions, URL, header values, timings and downgrade reason between stages. Each
 * stage reports start, success and failure, and turns errors into FrozenUpgradeException, which
 * feeds the frozen-upgrade handler used by isUpgradeable and waitIfFrozen.
 */
package xmg.mobilebase.arch.config.base.logic;

import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import log.Logger;

import remoteconfig.FileLockHelper;
import remoteconfig.ProcessLockInfoUtil;
import remoteconfig.ReportUtils;
import remoteconfig.ConfigUpdateTracker;
import remoteconfig.ControlCenterHolder;

import app.remoteconfig2.ConfigReportUpdate;
import app.remoteconfig3.AppStatusHelper;
import app.config5.ConfigErrorReporter;
import app.config7.RemoteConfigDispatcher;
import app.config8.LocalConfigFile;

import remoteconfig2.ConfigSignVerifier;
import remoteconfig2.ConfigUtils;
import remoteconfig2.CvParser;
import remoteconfig2.GzipDecoder;
import remoteconfig2.RemoteConfigSwitches;
import remoteconfig2.SignatureInterceptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.ResponseBody;

import configstore.RemoteConfigStore;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.UpgradeEntity;
import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.base.exception.FrozenUpgradeException;
import xmg.mobilebase.arch.config.base.exception.RetryStrategy;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.DataOperationReporter;
import xmg.mobilebase.arch.config.internal.PerformanceTracker;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.bsdiff.BsDiffPatcher;
import xmg.mobilebase.cdn.CdnClient;
import xmg.mobilebase.http.exception.UnexpectedCodeException;
import xmg.mobilebase.putils.ObjectUtils;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadExecutor;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Singleton obtained through getInstance; its fields are built once in the private constructor and
 * shared by every update task.
 */
class RemoteConfigFetcher {
    /**
     * Frozen-upgrade state: isUpgradeable asks it whether a cv is blacklisted, and
     * processIncomingCv tells it about each FrozenUpgradeException.
     */
    private FrozenUpgradeHandler blacklist;
    /**
     * CDN download client, used by download only when the control center enables CDN downloads;
     * otherwise QuickCall is used.
     */
    private CdnClient cdnClient;
    /**
     * Receives the stage events of each attempt (perceive, download, decrypt, decompress) together
     * with the UpgradeEntity.
     */
    private DataOperationReporter reporter;
    /**
     * File lock named "config_update_lock_file", used instead of ProcessLockInfoUtil whenever
     * RemoteConfigSwitches.isFixChannelCloseYyb() is true.
     */
    private FileLockHelper updateLock;
    /**
     * Sub-executor for the MangoFetcher business; enqueue submits every processIncomingCv task to
     * it.
     */
    private ThreadExecutor fetchExecutor = ThreadPool.getInstance().getSubExecutor(SubThreadBiz.MangoFetcher);
    /**
     * volatile so that a thread reading a non-null instance outside the lock also sees a fully
     * constructed object.
     */
    private static volatile RemoteConfigFetcher instance = null;

    /**
     * Creates the CDN client with the business type "config", the application context and a
     * QuickCall-based request factory.
     */
    private RemoteConfigFetcher() {
        this.blacklist = new FrozenUpgradeHandler();
        this.updateLock = new FileLockHelper("config_update_lock_file");
        this.reporter = ConfigInitializer.getReporter();
        this.cdnClient = new CdnClient.CdnClientBuilder().setRequestBuilder(new QuickCallFetcherFactory()).setBusinessType("config").setContext(Foundation.instance().app()).build();
    }

    /**
     * Double-checked locking: the second null check inside the class lock stops two threads that
     * both saw null from each creating an instance.
     */
    public static RemoteConfigFetcher getInstance() {
        if (instance == null) {

            synchronized (RemoteConfigFetcher.class) {

                if (instance == null) {
                    instance = new RemoteConfigFetcher();
                }

            }
        }
        return instance;
    }

    /**
     * Returns true only when newCv is non-null, valid for CvParser, not blacklisted, different
     * from the local cv and, if the local cv is valid, newer than it. For example, a null cv or
     * one equal to the local cv gives false, and an invalid local cv lets any other valid,
     * unblocked cv through.
     */
    private boolean isUpgradeable(String newCv) {
        if (newCv == null) {
            return false;

        }
        if (!CvParser.isValid(newCv)) {
            return false;

        }
        if (this.blacklist.isBlacklisted(newCv)) {
            Logger.info("RemoteConfig.MFetcher", "newCv is in blacklist");
            return false;

        }
        // The local cv is read again on every call, so a config saved by an earlier task changes
        // the result for later calls.
        String localCv = LocalConfigFile.getInstance().getLocalVersion().cv;
        if (ObjectUtils.areEqual(localCv, newCv)) {
            Logger.debugFormat("RemoteConfig.MFetcher", "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;

        }
        // An unparseable local cv cannot be compared, so the method falls through to true and
        // accepts the incoming cv.
        if (CvParser.isValidFor(localCv, true)) {
            CvParser localCvParser = new CvParser(localCv);
            return new CvParser(newCv).isNewerThan(localCvParser);

        }
        return true;
    }

    /**
     * synchronized so concurrent announcements are checked and queued one at a time. cvInfo.first
     * is the cv; cvInfo.second becomes the second argument of UpgradeEntity.
     * shouldDispatchNoUpdate only controls whether a "not_update" stat is sent when nothing will
     * be fetched.
     */
    synchronized void enqueue(@NonNull Pair<String, String> cvInfo, boolean shouldDispatchNoUpdate) {
        // delegate comes from the supplier key "has_open_titan_update_config", with the control
        // center's titan-update switch as the fallback value.
        boolean delegate = ConfigInitializer.getDelegateSupplier().getBoolean("has_open_titan_update_config", ControlCenterHolder.getControlCenter().isTitanUpdateConfigOpen());

        // Only the main process may enqueue, unless delegation is on and this process is the titan
        // process.
        if (!ConfigUtils.isMainProcess() && (!delegate || !remoteconfig.ProcessUtils.isTitanProcess())) {
            Logger.error("RemoteConfig.MFetcher", "not support to enqueue in non-Main process or non-longLink process");
            return;
        }
        String incomingCv = cvInfo.first;
        Logger.debug("RemoteConfig.MFetcher", "[MFetcher] Try to enqueue IncomingCv: " + incomingCv);

        String localCv = LocalConfigFile.getInstance().getLocalVersion().cv;
        if (!isUpgradeable(incomingCv)) {
            Logger.debugFormat("RemoteConfig.MFetcher", "IncomingCv isn't upgradeable. newCv %s, localCv: %s", incomingCv, localCv);
            // A rejected cv marks the tracker up to date and finished, so waiters do not treat it
            // as a pending update.
            ConfigUpdateTracker.getInstance().setConfigUpToDate(true);
            ConfigUpdateTracker.getInstance().setUpdateStatus(true);
            if (shouldDispatchNoUpdate) {
                RemoteConfigDispatcher.getInstance().dispatchUpdateStat("not_update", null);
            }
            return;
        }
        Logger.debug("RemoteConfig.MFetcher", "Perceive new upgradable IncomingCv: " + incomingCv);
        // Listeners learn of the version change here, on the caller's thread, before any download
        // happens.
        RemoteConfigDispatcher.getInstance().dispatchCvvChange(new CvParser(incomingCv), new CvParser(localCv));
        // The tracker is marked stale and in progress before the task is submitted; saveNewConfig
        // sets both back to true on success.
        ConfigUpdateTracker.getInstance().setConfigUpToDate(false);
        ConfigUpdateTracker.getInstance().setUpdateStatus(false);
        this.fetchExecutor.shutdown();
        this.fetchExecutor.execute("RemoteConfig#MangoFetcher", new Runnable() {
            @Override
            public void run() {
                processIncomingCv(cvInfo);
            }
        });
    }

    /**
     * Runs on the fetch executor. Any Throwable from doExecute becomes an "update_failure" stat.
     * Exceptions thrown before doExecute, such as from waitIfFrozen, reach the outer catch and are
     * reported as ProcessFetcherTaskException.
     */
    private void processIncomingCv(@NonNull Pair<String, String> cvInfo) {
        try {
            String incomingCv = cvInfo.first;
            Logger.info("RemoteConfig.MFetcher", "processInComingCv, cv is " + incomingCv);
            // Checked again on the worker because an earlier queued task may already have
            // installed this cv or a newer one since enqueue accepted it.
            if (!isUpgradeable(incomingCv)) {
                Logger.debug("RemoteConfig.MFetcher", "IncomingCv isn't upgradeable.");
                return;
            }
            Logger.info("RemoteConfig.MFetcher", "[MFetcher Executor] Retrieve a newCv." + incomingCv);
            // Consults the frozen-upgrade handler for this cv before any timing starts or any
            // network work begins.
            this.blacklist.waitIfFrozen(incomingCv);

            // elapsedRealtime is the base for every stage duration stored on the entity. The
            // wall-clock time passed to doExecute serves only as the traceId.
            long updateStartTime = SystemClock.elapsedRealtime();
            UpgradeEntity upgradeEntity = new UpgradeEntity(incomingCv, cvInfo.second, updateStartTime);
            try {
                doExecute(upgradeEntity, false, String.valueOf(System.currentTimeMillis()));

            } catch (Throwable e) {
                if (e instanceof FrozenUpgradeException) {
                    FrozenUpgradeException frozenUpgradeException = (FrozenUpgradeException) e;
                    // Only frozen failures are passed to the handler, which is what later makes
                    // isBlacklisted and waitIfFrozen react to this cv.
                    this.blacklist.onUpgradeFailure(incomingCv, frozenUpgradeException);
                }
                RemoteConfigDispatcher.getInstance().dispatchUpdateStat("require_update", "update_failure");
            }
        } catch (Exception ex) {
            Logger.error("RemoteConfig.MFetcher", "Process FetcherTask fails. " + ex.getMessage());
            Map<String, String> custom = new HashMap();
            custom.put("is_mutil_process_update_support", "true");
            ConfigErrorReporter.reportWithExtras(ErrorCode.ProcessFetcherTaskException.code, "Process FetcherTask fails. " + ex.getMessage(), custom);
        }
        Logger.info("RemoteConfig.MFetcher", "processInComingCv is finished");
    }

    /**
     * Each call acquires its own lock, and a diff failure calls it once more with downgradeToFull
     * set. Only a FrozenUpgradeException from a full attempt propagates, after the lock is
     * released. Other exceptions of a full attempt are logged and fall through to the final
     * release.
     */
    @WorkerThread
    private void doExecute(@NonNull UpgradeEntity upgradeEntity, boolean downgradeToFull, @NonNull String traceId) throws FrozenUpgradeException {
        Pair lockPair;
        // Lock choice: with delegation on and the switch off, a ProcessLockInfoUtil lock pair is
        // taken; with delegation on and the switch on, updateLock is locked. With delegation off,
        // no lock is created and lockPair stays null.
        boolean delegate = ConfigInitializer.getDelegateSupplier().getBoolean("has_open_titan_update_config", ControlCenterHolder.getControlCenter().isTitanUpdateConfigOpen());

        if (delegate) {
            if (!RemoteConfigSwitches.isFixChannelCloseYyb()) {
                lockPair = ProcessLockInfoUtil.createProcessLock("config_update_lock_file");

            } else {
                this.updateLock.createProcessLock();
                lockPair = null;
            }
        } else {
            lockPair = null;
        }
        String localCv = LocalConfigFile.getInstance().getLocalVersion().cv;
        boolean useDiff = false;

        // A diff is attempted only on the first attempt and only when the local cv parses as
        // valid. Otherwise useDiff stays false and a full download is used.
        if (downgradeToFull || !CvParser.isValidFor(localCv, true)) {

        } else {
            useDiff = true;
        }
        // 获取 localCv 和 newCv，downgradeToFull 代表是否强制全量更新
        String newCv = upgradeEntity.newCv;

        // The cv is checked a third time after the lock is held, since another process may have
        // saved it while this one waited; the release uses the same switch rule as the end of the
        // method.
        if (!isUpgradeable(newCv)) {
            if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
                this.updateLock.releaseLock();

            } else {
                ProcessLockInfoUtil.releaseProcessLockIf(delegate, lockPair);
            }
            Logger.infoFormat("RemoteConfig.MFetcher", "[MFetcher Executor] doExecute won't upgrade due to newCv %s isn't upgradeable.", newCv);
            Map<String, String> custom = new HashMap();
            custom.put("remoteCV", newCv);
            custom.put("localCV", localCv);
            // Reported as an error with both versions attached, because a cv that passed the
            // earlier checks is now no longer upgradeable.
            ConfigErrorReporter.reportWithExtras(ErrorCode.UpdateExceptionError.code, "doExecute local is new cv", custom);
            return;
        }
        // Perception is reported only once the cv has passed the check under the lock.
        ConfigReportUpdate.reportPerceive(upgradeEntity.perceiveType);

        Logger.infoFormat("RemoteConfig.MFetcher", "[MFetcher Executor] doExecute. localCv: %s, newCv: %s, downgradeToFull: %s, useDiff: %s", localCv, newCv, downgradeToFull, useDiff);
        String downloadUrl = buildDownloadUrl(localCv, newCv, useDiff);

        // Stores the versions, mode, traceId, retry flag and URL on the entity; download and every
        // later stage read them from there.
        upgradeEntity.set(localCv, newCv, useDiff, traceId, downgradeToFull, downloadUrl);

        Logger.infoFormat("RemoteConfig.MFetcher", "[MFetcher] doExecute fetch from url: %s", downloadUrl);

        // Skipped on the full-download retry, so one incoming cv reports PERCEIVE_VERSION only
        // once.
        if (!downgradeToFull) {
            this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.PERCEIVE_VERSION);

        }
        try {
            // The stages depend on each other in order: decrypt needs the response headers and
            // bytes from download, and decompress needs the decrypted bytes.
            Pair<Response, byte[]> downloadResult = download(upgradeEntity);
            byte[] dataToDecompress = decrypt(downloadResult, upgradeEntity);
            decompress(dataToDecompress, upgradeEntity);
            // After a successful update, an instance that is not yet ready has its state cleared
            // through clearAll.
            if (!app.config5.RemoteConfig.getInstance().isReady()) {
                Logger.info("RemoteConfig.MFetcher", "doExecute complete init preset");
                app.config5.RemoteConfig.getInstance().clearAll();

            }
            ReportUtils.reportConfigTitanUpdate(localCv, newCv);

        } catch (Exception e) {
            boolean isFrozenException = e instanceof FrozenUpgradeException;

            if (isFrozenException) {
                // Marks the entity before it is sent with the frozen-upgrade report.
                upgradeEntity.isMutilProcessSupport = true;
                ConfigErrorReporter.reportFrozenUpgrade((FrozenUpgradeException) e, upgradeEntity);

            }
            // A failed diff is retried once as a full download with the same traceId. Because that
            // call passes downgradeToFull = true, its own failures take the full-upgrade branch.
            if (useDiff) {
                Logger.error("RemoteConfig.MFetcher", "doExecute Diff-Upgrade fails, downgrade to Full-Upgrade." + e.getMessage());
                doExecute(upgradeEntity, true, traceId);

            } else {

                Logger.error("RemoteConfig.MFetcher", "doExecute Full-Upgrade fails." + e.getMessage());

                if (isFrozenException) {
                    if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
                        this.updateLock.releaseLock();

                    } else {
                        ProcessLockInfoUtil.releaseProcessLockIf(delegate, lockPair);
                    }
                    // Only a frozen failure of a full attempt is rethrown, and only after the lock
                    // is released, so processIncomingCv can forward it to the blacklist.
                    throw ((FrozenUpgradeException) e);

                }
            }
        }
        boolean isSuccess;

        // isSuccess is whatever the chosen release call returns; it is only logged.
        if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
            isSuccess = this.updateLock.releaseLock();

        } else {
            isSuccess = ProcessLockInfoUtil.releaseProcessLockIf(delegate, lockPair);
        }
        Logger.info("RemoteConfig.MFetcher", "doExecuteNew isSuccess: " + isSuccess);
    }

    /**
     * Returns the raw response with its body bytes. Both transport branches run the same steps:
     * read the body, reject empty data, time and report the download, verify the snapshot
     * signature, then read the manifest md5 and cvv headers. Failures are mapped to
     * DownloadFailure with a SLEEP retry strategy, except FrozenUpgradeException, which is
     * rethrown as is.
     */
    private Pair<Response, byte[]> download(@NonNull UpgradeEntity upgradeEntity) throws FrozenUpgradeException {
        try {
            this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.START_DOWNLOAD);
            long startDownloadTime = SystemClock.elapsedRealtime();
            // startTime is the delay from update start to download start, e.g. elapsed 1000 at
            // update start and 1250 now gives 250 ms.
            upgradeEntity.startTime = startDownloadTime - upgradeEntity.updateStartTime;
            ConfigReportUpdate.reportDownloadStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.perceiveType, upgradeEntity.startTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.downloadUrl);
            Pair<Response, byte[]> responseAndResult;
            String manifestMd5;
            String manifestCvv;
            byte[] responseData;

            if (ControlCenterHolder.getControlCenter().isCdnDownloadEnabled()) {
                Response response = this.cdnClient.createTask(upgradeEntity.downloadUrl, null).fetchResponse();
                ResponseBody responseBody = response.body();
                responseData = responseBody.bytes();
                responseAndResult = Pair.create(response, responseData);
                // An empty body becomes an IOException, which the catch below turns into
                // DownloadFailure.
                if (responseData == null || responseData.length == 0) {
                    throw new IOException("receive empty data");

                }
                upgradeEntity.downloadTime = SystemClock.elapsedRealtime() - startDownloadTime;
                ConfigReportUpdate.reportDownloadSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.downloadTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType, upgradeEntity.downloadUrl, responseData.length);
                long verifyStartTime = SystemClock.elapsedRealtime();

                ConfigReportUpdate.reportVerifyStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);

                // Runs only after the body is non-empty and its size has been reported; a
                // FrozenUpgradeException from here is handled in the FrozenUpgradeException catch.
                ConfigSignVerifier.verifySnapshotSign(responseAndResult);
                upgradeEntity.verifySignTime = SystemClock.elapsedRealtime() - verifyStartTime;

                ConfigReportUpdate.reportVerifySucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.verifySignTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);

                manifestMd5 = response.header("x-cos-meta-config-m");
                manifestCvv = response.header("x-cos-meta-config-cvv");
            } else {

                // Non-CDN path: a QuickCall request with a retry count of 2; an unsuccessful
                // result becomes an IOException carrying its message.
                QuickHttpResult<Response> response = QuickCall.newBuilder(upgradeEntity.downloadUrl).setRetryCount(2).build().execute(Response.class);

                if (!response.isSuccessful()) {
                    throw new IOException(response.getMessage());

                }
                ResponseBody responseBody = response.getRawResponse().body();
                responseData = responseBody.bytes();
                responseAndResult = Pair.create(response.getRawResponse(), responseData);
                if (responseData == null || responseData.length == 0) {
                    throw new IOException("receive empty data");

                }
                upgradeEntity.downloadTime = SystemClock.elapsedRealtime() - startDownloadTime;
                ConfigReportUpdate.reportDownloadSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.downloadTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType, upgradeEntity.downloadUrl, responseData.length);
                long verifyStartTime = SystemClock.elapsedRealtime();
                ConfigReportUpdate.reportVerifyStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);

                ConfigSignVerifier.verifySnapshotSign(responseAndResult);
                upgradeEntity.verifySignTime = SystemClock.elapsedRealtime() - verifyStartTime;
                ConfigReportUpdate.reportVerifySucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.verifySignTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
                manifestMd5 = response.getRawResponse().header("x-cos-meta-config-m");
                manifestCvv = response.getRawResponse().header("x-cos-meta-config-cvv");
            }

            // The header values are stored on the entity for the later stages.
            upgradeEntity.set(manifestMd5, manifestCvv);

            this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.DOWNLOAD_SUCCESS);
            return responseAndResult;

        } catch (UnexpectedCodeException e) {
            String errMsg = e.getMessage();
            Logger.error("RemoteConfig.MFetcher", "download error: " + errMsg + " error code: " + e.getResponseCode());

            this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.DOWNLOAD_FAILURE);

            ConfigReportUpdate.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, errMsg, upgradeEntity.perceiveType, upgradeEntity.downloadUrl);

            upgradeEntity.downgradeType = "downgrade_type_download_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();

            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), errMsg);

        } catch (FrozenUpgradeException e) {
            String frozenErrorMsg = e.getMessage();
            // Only signature failures get a verify-fail report and a downgrade reason; other
            // frozen errors pass through unchanged.
            if (ErrorCode.SignVerifyFailure.equals(e.errorCode)) {
                ConfigReportUpdate.reportVerifyFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, frozenErrorMsg, upgradeEntity.perceiveType);
                upgradeEntity.downgradeType = "downgrade_type_verify_sign_fail";
                upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();

            }
            throw e;

        } catch (IOException e) {

            String errMsg = e.getMessage();
            ConfigReportUpdate.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, errMsg, upgradeEntity.perceiveType, upgradeEntity.downloadUrl);
            upgradeEntity.downgradeType = "downgrade_type_download_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), errMsg);

        } catch (Throwable unknownEx) {
            String errMsg = unknownEx.getMessage();
            Logger.error("RemoteConfig.MFetcher", "download error: " + errMsg);
            this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.DOWNLOAD_FAILURE);

            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), errMsg);

        }
    }

    /**
     * Passes the body, the entity and the "x-cos-meta-config-s" header to
     * SignatureInterceptor.verifySignature. A null result is the only failure signal and becomes
     * DecryptFailure, created without a retry strategy. The decrypt time is measured only on
     * success.
     */
    private byte[] decrypt(Pair<Response, byte[]> downloadResult, @NonNull UpgradeEntity upgradeEntity) throws FrozenUpgradeException {

        this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.START_DECRYPT);

        long startDecryptTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDecryptStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);

        byte[] decodeData = SignatureInterceptor.verifySignature(downloadResult.second, upgradeEntity, downloadResult.first.header("x-cos-meta-config-s"));

        if (decodeData == null) {
            Logger.error("RemoteConfig.MFetcher", "decrypt error.");
            this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.DECRYPT_FAILURE);

            ConfigReportUpdate.reportDecryptFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, "decrypt error: result is null", upgradeEntity.perceiveType);
            upgradeEntity.downgradeType = "downgrade_type_decrypt_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DecryptFailure);
        }
        this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.DECRYPT_SUCCESS);
        upgradeEntity.decryptTime = SystemClock.elapsedRealtime() - startDecryptTime;
        ConfigReportUpdate.reportDecryptSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.decryptTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        return decodeData;
    }

    /**
     * Ungzips the decrypted bytes, then patches them (diff) or saves them directly (full). Any
     * failure in ungzip, patch, md5 check or save reports DECOMPRESS_FAILURE. Decompress, patch
     * and md5 errors also get their own report and downgrade reason. The rethrow compiles because
     * the try body only throws FrozenUpgradeException or unchecked exceptions.
     */
    private void decompress(byte[] decodeData, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {

        this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.START_DECOMPRESS);

        long startDecompressTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDecompressStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        byte[] data;

        try {
            data = unGzip(decodeData, upgradeEntity);
            // decompressTime covers only ungzipping, because it is taken before applyDiff or
            // saveNewConfig runs.
            upgradeEntity.decompressTime = SystemClock.elapsedRealtime() - startDecompressTime;

            ConfigReportUpdate.reportDecompressSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.decompressTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
            if (upgradeEntity.usingDiff) {
                applyDiff(data, upgradeEntity);

            } else {
                saveNewConfig(data, upgradeEntity);
            }
            this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.DECOMPRESS_SUCCESS);

        } catch (Exception e) {
            if (e instanceof FrozenUpgradeException) {
                if (ErrorCode.DeCompressFailure.equals(((FrozenUpgradeException) e).errorCode)) {

                    ConfigReportUpdate.reportDecompressFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, e.getMessage(), upgradeEntity.perceiveType);

                    upgradeEntity.downgradeType = "downgrade_type_decompress_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();

                } else if (ErrorCode.PatchFailure.equals(((FrozenUpgradeException) e).errorCode)) {

                    ConfigReportUpdate.reportDiffFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, e.getMessage(), upgradeEntity.perceiveType);

                    upgradeEntity.downgradeType = "downgrade_type_diff_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();

                } else if (ErrorCode.Md5VerifyFailure.equals(((FrozenUpgradeException) e).errorCode)) {

                    ConfigReportUpdate.reportMd5CheckFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, e.getMessage(), upgradeEntity.perceiveType);
                    upgradeEntity.downgradeType = "downgrade_type_md5_check_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();

                }
            }
            this.reporter.reportUpgrade(upgradeEntity, DataOperationReporter.Event.DECOMPRESS_FAILURE);
            throw e;
        }
    }

    private String buildUrl(String baseUrl, String localCv, String newCv, boolean useDiff) {
        if (useDiff) {
            return baseUrl + String.format("/api/one/mobile_config/diff?old_cv=%s&new_cv=%s&sec_version=%s", localCv, newCv, "1");

        }
        return baseUrl + String.format("/api/one/mobile_config/fulldose?cv=%s&sec_version=%s", newCv, "1");
    }

    /**
     * The host comes from the remote config provider's texts, with an https scheme added in front.
     */
    private String buildDownloadUrl(String localCv, String newCv, boolean useDiff) {
        boolean willDiff;
        if (useDiff) {
            // a diff is only usable when there is local config data to patch
            willDiff = LocalConfigFile.getInstance().hasLocalConfig();

        } else {
            willDiff = useDiff;

        }
        return buildUrl("https://" + RemoteConfig.getProvider().getTexts().getHost(), localCv, newCv, willDiff);
    }

    /**
     * localConfigData holds the decompressed patch; the stored snapshot is loaded here as
     * localData. An empty patch, an empty or null local snapshot, or a patch error each gives
     * PatchFailure with its own message. saveNewConfig runs inside the try, so its md5 or save
     * failures are also caught there and rethrown as PatchFailure.
     */
    private void applyDiff(@NonNull byte[] localConfigData, @NonNull UpgradeEntity entity) throws FrozenUpgradeException {
        long startDiffTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDiffStart(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, entity.perceiveType);
        byte[] localData = LocalConfigFile.getInstance().loadData(true);
        String patchFailMsg;
        Logger.info("RemoteConfig.MFetcher", "start to process Diff");

        if (localConfigData.length > 0) {
            if (localData != null && localData.length > 0) {
                try {
                    // Applies the bsdiff patch to the stored bytes to rebuild the full snapshot,
                    // which must then pass the md5 check in saveNewConfig.
                    byte[] mData = BsDiffPatcher.patch(localData, localConfigData, "BSP_DIFF");
                    entity.diffTime = SystemClock.elapsedRealtime() - startDiffTime;

                    ConfigReportUpdate.reportDiffSucc(entity.usingDiff, entity.isDegrade, entity.diffTime, entity.localCv, entity.newCv, entity.perceiveType);

                    saveNewConfig(mData, entity);
                    return;

                } catch (Throwable failedException) {
                    patchFailMsg = "Patch fails." + failedException.getMessage();
                }
            } else {
                patchFailMsg = new StringBuilder().append("Patch fails.").append("local data is empty").toString();
            }
        } else {
            patchFailMsg = new StringBuilder().append("Patch fails.").append("diff is empty").toString();
        }
        Logger.error("RemoteConfig.MFetcher", patchFailMsg);
        throw FrozenUpgradeException.create(ErrorCode.PatchFailure, patchFailMsg);
    }

    /**
     * Saves in a fixed order: md5 check, changed-key computation, file save, first-full-update
     * flag, reporting and dispatch. An md5 mismatch throws before anything is written. A save or
     * dispatch error becomes SaveToLocalFailure with a SLEEP strategy.
     */
    private void saveNewConfig(@NonNull byte[] rawConfigData, @NonNull UpgradeEntity upgradeEntity) throws FrozenUpgradeException {

        Logger.info("RemoteConfig.MFetcher", "start to save newConfigData to local");
        // 验证 md5
        long startMd5Time = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportMd5CheckStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        if (!PerformanceTracker.verifyMd5(rawConfigData, upgradeEntity.fullMd5)) {
            Logger.error("RemoteConfig.MFetcher", "newConfigData md5 verify Fail");
            // md5 失败
            throw FrozenUpgradeException.create(ErrorCode.Md5VerifyFailure, "newConfigData md5 verify Fail");
        } else {

            long md5Time = SystemClock.elapsedRealtime() - startMd5Time;
            ConfigReportUpdate.reportMd5CheckSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, md5Time, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
            long startSaveTime = SystemClock.elapsedRealtime();
            ConfigReportUpdate.reportSaveStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
            // The store is flagged as updating, and the changed keys are computed from the new
            // bytes before saveData writes the file.
            RemoteConfigStore.getInstance().setUpdating(true);
            Set<String> changedKeys = RemoteConfigStore.getInstance().getChangedKeys(rawConfigData);

            try {
                LocalConfigFile.getInstance().saveData(rawConfigData, false, upgradeEntity.newCv, upgradeEntity.newCvv);

                // The "config_has_full_update" flag is set only once, on the first successful full
                // (non-diff) save.
                if (!upgradeEntity.usingDiff && !AppStatusHelper.hasFlag("config_has_full_update")) {
                    AppStatusHelper.putFlag("config_has_full_update", true);
                    Logger.info("RemoteConfig.MFetcher", "saveNewConfig first full update config");

                }
                long endSaveTime = SystemClock.elapsedRealtime();
                long saveTotalTime = endSaveTime - startSaveTime;
                // Sends the timings of every stage together with the total time since
                // updateStartTime and any downgrade reason recorded by a failed diff attempt.
                ConfigReportUpdate.reportSaveSuccess(upgradeEntity.downloadTime, upgradeEntity.verifySignTime, upgradeEntity.decryptTime, upgradeEntity.decompressTime, upgradeEntity.diffTime, md5Time, saveTotalTime, upgradeEntity.usingDiff, upgradeEntity.isDegrade, endSaveTime - upgradeEntity.updateStartTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.downgradeType, upgradeEntity.downgradePreTime, upgradeEntity.perceiveType);

                ConfigInitializer.getDelegateSupplier().putString("updateConfigTime", String.valueOf(System.currentTimeMillis()));
                // With null changed keys, listeners get neither the version nor the key changes,
                // but the tracker is still marked up to date below.
                if (changedKeys != null) {
                    RemoteConfigDispatcher.getInstance().dispatchVersion(upgradeEntity.newCv);
                    RemoteConfigDispatcher.getInstance().dispatchConfigChange(changedKeys);
                }
                ConfigUpdateTracker.getInstance().setConfigUpToDate(true);
                ConfigUpdateTracker.getInstance().setUpdateStatus(true);
                RemoteConfigDispatcher.getInstance().dispatchUpdateStat("require_update", "update_success");

            } catch (Throwable e) {
                Logger.error("RemoteConfig.MFetcher", "Fail to save to localFile." + e.getMessage());
                ConfigReportUpdate.reportSaveFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, e.getMessage(), upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);

                upgradeEntity.downgradeType = "downgrade_type_save_fail";
                upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                throw FrozenUpgradeException.create(ErrorCode.SaveToLocalFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), e.getMessage());
            }
        }
    }

    /**
     * Wraps any gunzip error as DeCompressFailure with the default retry strategy, which
     * decompress maps to the decompress downgrade reason.
     */
    private byte[] unGzip(byte[] rsData, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {
        try {
            return GzipDecoder.gunzip(rsData);

        } catch (Exception e) {
            Logger.error("RemoteConfig.MFetcher", "unGzip error. " + e.getMessage());

            throw FrozenUpgradeException.create(ErrorCode.DeCompressFailure, RetryStrategy.createDefault(), e.getMessage());
        }
    }
}
