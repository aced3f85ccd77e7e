/*
 * Tracks coverage-stat commands in the main process and reports two stages for each: an "active"
 * report when a command is first run, and an "updated" report once its target resource (remote
 * config, AB, Monica or a Vita component) reaches the target version. Pending commands and
 * processed ids are persisted to a key-value store. restoreState reloads both before running
 * execute, and addCommand enqueues one command before running it. execute drops processed or
 * expired commands and runs the rest, removing each once both reports are done; otherwise a
 * listener is registered that reports later when the resource changes. Per-command boolean keys in
 * the store keep each report from being sent twice across restarts.
 */
package coverage;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;
import xmg.mobilebase.arch.config.GlobalListener;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.arch.vita.VitaManager;
import xmg.mobilebase.arch.vita.utils.VersionUtils;
import xmg.mobilebase.command_center.CommandCenter;
import xmg.mobilebase.command_center.RcProvider;
import xmg.mobilebase.command_center.internal.Utils;
import xmg.mobilebase.command_center.internal.command.BaseCommand;
import xmg.mobilebase.command_center.internal.command.CoverageStatCommand;
import xmg.mobilebase.putils.AppUtils;
import xmg.mobilebase.putils.JsonUtils;
import xmg.mobilebase.putils.ObjectUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * 负责上报Active和Updated的任务
 */
public class CoverageStatATask extends CoverageStatReporter {

    private static final String TAG = "CommandCenter.CoverageStatATask";

    /**
     * 本地存储的提交上来的任务
     */
    private final List<BaseCommand> pendingCommands = Collections.synchronizedList(new ArrayList<BaseCommand>());
    /**
     * 本地执行完毕的任务
     */
    private final Set<Long> processedIds = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * 等待更新的监听器列表
     */
    private final Map<Long, GlobalListener> configListeners = new ConcurrentHashMap<>();
    /**
     * Vita component listeners keyed by command id, so a command registers at most one; an entry
     * is removed when its listener manages to report updated.
     */
    private final Map<Long, VitaManager.OnCompUpdateListener> vitaListeners = new ConcurrentHashMap<>();

    /**
     * Storage named command_center_coverage_stat holding the per-command report flags, the
     * serialized pending list and the processed id list.
     */
    private Supplier<RcProvider.KeyValueStore> kvStore = Functions.cache(new Supplier<RcProvider.KeyValueStore>() {
        @Override
        public RcProvider.KeyValueStore get() {
            return CommandCenter.getRcProvider().createStorage("command_center_coverage_stat", false).get();
        }
    });

    /**
     * Parses a version string for numeric comparison; null, empty or unparsable input yields 0
     * (unparsable input is logged), so a local version "abc" counts as 0 and is up to date only
     * against a target of 0 or less.
     */
    private long toLong(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }

        try {
            return Long.parseLong(str);
        } catch (Throwable t) {
            Logger.e(TAG, "asLong error: " + str, t);
            return 0;
        }
    }

    /**
     * The store flag is read, the report sent and the flag written under this object's lock, so
     * two callbacks for the same command cannot both report.
     */
    private synchronized void reportUpdatedOnce(@NonNull String key, @NonNull BaseCommand command, @NonNull CoverageStatCommand coverageStatCommand) {
        if (!kvStore.get().getBoolean(key, false)) {
            reportWithState(true, command, coverageStatCommand);
            Logger.i(TAG, "report Updated. " + command.id);
            kvStore.get().putBoolean(key, true);
        }
    }


    /**
     * Runs only when coverage is enabled and the app is in the foreground; otherwise pending
     * commands wait for the next restoreState or addCommand.
     */
    @WorkerThread
    private synchronized void execute() {
        Logger.i(TAG, "Execute");
        if (!coverageEnabled.get()) {
            Logger.i(TAG, "CoverageStatATask is disabled");
            return;
        }
        if (!AppUtils.isForeground(Foundation.instance().app())) {
            Logger.i(TAG, "App is background, stop doing experiment");
            return;
        }
        // Pruning first ensures processed or expired commands are never reported again.
        removeStaleCommands();
        if (pendingCommands.size() <= 0) {
            Logger.i(TAG, "empty coverageCommandList, stop doing experiment");
            return;
        }
        for (Iterator<BaseCommand> iterator = pendingCommands.iterator(); iterator.hasNext(); ) {
            BaseCommand command = iterator.next();
            Logger.i(TAG, "start execute command. " + command.id);
            // A command leaves the list only when both reports are done; otherwise it stays
            // pending and a listener may finish it later.
            if (executeCommand(command)) {
                Logger.i(TAG, "finish execute command. " + command.id);
                iterator.remove();
                // Persists the shrunk list at once and records the id as processed, so a later
                // restore or a resent command is skipped.
                persistCommands();
                onCommandProcessed(command);
            }
        }
    }

    /**
     * Compares the local state of the command's resource with targetVersion and returns (updated,
     * type). Monica compares the config cache time and AB the last update time, as type 3 and 1;
     * Config compares numeric versions as type 2; a component compares Vita version strings and
     * keeps type 0. Any other resource type gives (false, 0). The type is later matched against
     * the GlobalListener event source.
     */
    @NonNull
    private Pair<Boolean, Integer> checkResourceUpdate(@NonNull CoverageStatCommand coverageStatCommand) {
        boolean updated = false;
        int type = 0;
        if (ObjectUtils.areEqual(coverageStatCommand.resourceType, CoverageStatCommand.ResourceType.Monica.getValue())) {
            updated = RemoteConfig.getInstance().getCacheTime() >= Long.parseLong(coverageStatCommand.targetVersion);
            type = 3;
        } else if (ObjectUtils.areEqual(coverageStatCommand.resourceType, CoverageStatCommand.ResourceType.AB.getValue())) {
            updated = RemoteConfig.getInstance().getLastUpdateTime() >= Long.parseLong(coverageStatCommand.targetVersion);
            type = 1;
        } else if (ObjectUtils.areEqual(coverageStatCommand.resourceType, CoverageStatCommand.ResourceType.Config.getValue())) {
            String localVer = RemoteConfig.getInstance().getVersion();
            String targetVer = coverageStatCommand.targetVersion;
            long localRcVersion = toLong(localVer);
            long targetRcVersion = toLong(targetVer);
            // For example, a local "120" and a target "118" give 120 >= 118, so updated; an empty
            // local version becomes 0 and is not updated for any positive target.
            updated = localRcVersion >= targetRcVersion;
            Logger.i(TAG, "isResourceUpdated localVer: " + localVer + " targetVer: " + targetVer + " updated: " + updated);
            type = 2;
        } else if (coverageStatCommand.isComponent()) {
            updated = VersionUtils.leftLargerOrEqualRightVersion(VitaManager.get().getComponentVersion(coverageStatCommand.resourceId), coverageStatCommand.targetVersion);
        }
        return Pair.create(updated, type);
    }

    /**
     * Registers one listener per command id that calls reportUpdated again when the resource
     * changes. The maps let repeated execute runs skip registering a second listener for the same
     * command.
     */
    private synchronized void listenForUpdate(
        @NonNull final BaseCommand command,
        @NonNull final CoverageStatCommand coverageStatCommand,
        @NonNull final Pair<Boolean, Integer> statePair) {
        if (coverageStatCommand.isComponent()) {
            if (vitaListeners.containsKey(command.id)) {
                Logger.i(TAG, "Command is already listening to Vita Update. " + command.id);
            } else {
                Logger.i(TAG, "listen to Vita Update. " + command.id);
                VitaManager.OnCompUpdateListener listener = new VitaManager.OnCompUpdateListener() {
                    @Override
                    public void onCompUpdated(String compName) {
                        // Vita notifies for every component, so updates to other components are
                        // ignored.
                        if (!ObjectUtils.areEqual(compName, coverageStatCommand.resourceId)) {
                            return;
                        }
                        // needListen is false so a version that is still behind does not register
                        // another listener; on success the listener unregisters itself and frees
                        // its map slot.
                        if (reportUpdated(command, coverageStatCommand, false)) {
                            VitaManager.get().removeOnCompUpdateListener(this);
                            vitaListeners.remove(command.id);
                        }
                    }

                    @Override
                    public void beforeCompUpdate(String compId, String oldVersion, String newVersion) {
                    }

                    @Override
                    public void onCompFinishUpdate(@NonNull List<String> compIds, boolean success) {
                    }

                    @Override
                    public void onCompStartUpdate(@Nullable Set<String> compIds, boolean success) {
                    }
                };
                VitaManager.get().addOnCompUpdateListener(listener);
                vitaListeners.put(command.id, listener);
            }
        } else if (coverageStatCommand.isAbConfigMonica()) {
            if (configListeners.containsKey(command.id)) {
                Logger.i(TAG, "Command is already listening to RemoteConfig Update. " + command.id);
            } else {
                Logger.i(TAG, "listen to RemoteConfig Update. " + command.id);
                GlobalListener listener = new GlobalListener() {
                    @Override
                    public void onEvent(int source, String action) {
                        super.onEvent(source, action);
                        // statePair.second is the type from checkResourceUpdate (1 AB, 2 Config, 3
                        // Monica); only events whose source equals it trigger a recheck.
                        if (source != statePair.second) {
                            return;
                        }
                        Logger.i(TAG, "resource updates, try to report." + command + "; " + coverageStatCommand);
                        if (reportUpdated(command, coverageStatCommand, false)) {
                            // Marks the id processed so the next execute drops the command from
                            // the pending list.
                            onCommandProcessed(command);
                            // Posted: VerConsumer calls onEvent while iterating the plain listener list.
                            ThreadPool.getInstance().postTask(ThreadBiz.BS, TAG + "#removeListener",
                                    () -> RemoteConfig.getInstance().removeGlobalListener(this));
                            // The map slot is freed right away, while the listener itself is
                            // removed later by the posted task.
                            configListeners.remove(command.id);
                        }
                    }
                };
                RemoteConfig.getInstance().addGlobalListener(listener);
                configListeners.put(command.id, listener);
            }
        }
    }

    /**
     * Adds the id and rewrites the whole set as JSON under KV_PROCESSED_COMMAND_LIST, the key
     * restoreState reads back.
     */
    private synchronized void onCommandProcessed(@NonNull BaseCommand commandPayload) {
        Logger.i(TAG, "onCommandProcessed. " + commandPayload.id);
        processedIds.add(commandPayload.id);
        kvStore.get().putString("KV_PROCESSED_COMMAND_LIST", gson.get().toJson(processedIds));
    }

    /**
     * 如果active还没上报，判断是否要上报active；判断是否需要上报updated，更新resourceState上报（如果needListen，监听是否updated，直到能够上报）
     *
     * @param commandPayload command
     */
    private boolean executeCommand(@NonNull BaseCommand commandPayload) {
        // A payload that parses to null returns true, so execute removes such a command and marks
        // it processed without reporting anything.
        CoverageStatCommand coverageStatCommand = gson.get().fromJson(commandPayload.payload, CoverageStatCommand.class);
        if (coverageStatCommand == null) {
            return true;
        }

        // Both calls always run. reportActive always returns true, so the result rests on
        // reportUpdated, which with needListen true registers a listener when the resource is not
        // yet updated.
        boolean activeReported = reportActive(commandPayload, coverageStatCommand);
        boolean updatedReported = reportUpdated(commandPayload, coverageStatCommand, true);

        return activeReported && updatedReported;
    }

    /**
     * Sends the active report at most once per command id and stamps transactionId with the
     * current time. The payload is re-serialized and persisted so that the updated report, whether
     * sent now or after a restart, carries the same transactionId.
     */
    private synchronized boolean reportActive(@NonNull BaseCommand commandPayload, @NonNull CoverageStatCommand coverageStatCommand) {
        String key = "active_reported_" + commandPayload.id;
        if (!kvStore.get().getBoolean(key, false)) {
            coverageStatCommand.transactionId = System.currentTimeMillis();
            reportWithState(false, commandPayload, coverageStatCommand);
            Logger.i(TAG, "report Active. " + commandPayload.id);
            kvStore.get().putBoolean(key, true);
            // 将transactionId存入
            commandPayload.payload = gson.get().toJson(coverageStatCommand);
            persistCommands();
        }
        return true;
    }

    /**
     * Returns true when updated has been reported, now or earlier according to the store flag.
     * Otherwise it checks the resource: if up to date it reports once; if not and needListen is
     * true it registers a listener; in both of the latter cases it returns false.
     */
    private synchronized boolean reportUpdated(@NonNull BaseCommand command, @NonNull CoverageStatCommand coverageStatCommand, boolean needListen) {
        Logger.i(TAG, "start reportUpdated. " + command + "; " + coverageStatCommand);
        String key = "updated_reported_" + command.id;
        if (kvStore.get().getBoolean(key, false)) {
            Logger.i(TAG, "Command Updated has been reported. " + command.id);
            return true;
        }

        Pair<Boolean, Integer> resourceState = checkResourceUpdate(coverageStatCommand);
        Logger.i(TAG, "Check resource update status: {updated, type} " + resourceState);

//        try to report 'updated'
        if (resourceState.first) {
            reportUpdatedOnce(key, command, coverageStatCommand);
            return true;
        } else if (needListen) {
            listenForUpdate(command, coverageStatCommand, resourceState);
        }
        return false;
    }

    /**
     * A command whose id is already pending is skipped, so resending it neither duplicates it nor
     * overwrites its stored payload and transactionId.
     */
    private synchronized void saveCommand(@NonNull BaseCommand coverageCommand) {
        // deduplication
        for (BaseCommand commandPayload : pendingCommands) {
            if (commandPayload != null && commandPayload.id == coverageCommand.id) {
                return;
            }
        }

        if (pendingCommands.add(coverageCommand)) {
            persistCommands();
            Logger.i(TAG, "saveCommand. " + coverageCommand.id);
        }

    }

    /**
     * 移除已处理和已过期的命令
     */
    private void removeStaleCommands() {
        // existIds holds the ids already kept in this pass; a later entry with the same id is
        // skipped and left in place.
        Set<Long> existIds = new HashSet<>();
        for (Iterator<BaseCommand> iterator = pendingCommands.iterator(); iterator.hasNext(); ) {
            BaseCommand task = iterator.next();
            if (task == null || existIds.contains(task.id)) {
                continue;
            }

            if (processedIds.contains(task.id)) {
                iterator.remove();
                Logger.i(TAG, "remove processed CoverageStatCommand. " + task.payload);
                continue;
            }

            existIds.add(task.id);
            CoverageStatCommand coverageStatCommand = gson.get().fromJson(task.payload, CoverageStatCommand.class);
            // A command is kept only while the current time is before endTimestamp; a payload that
            // parses to null counts as expired and is removed.
            if (coverageStatCommand != null && System.currentTimeMillis() < coverageStatCommand.endTimestamp) {
                continue;
            }

            Logger.i(TAG, "remove out-of-date CoverageStatCommand. " + task.payload);
            iterator.remove();
        }
    }

    /**
     * 从磁盘中读取本地未执行和已执行的命令
     */
    @WorkerThread
    public void restoreState() {
        // Only the main process restores and reports, matching addCommand.
        if (!Utils.isMainProcess()) {
            return;
        }
        String localCommands = kvStore.get().get("KV_LOCAL_COVERAGE_COMMAND", null);
        // Both lists are appended to the in-memory state before execute, so execute sees pending
        // commands and processed ids from earlier runs.
        pendingCommands.addAll(JsonUtils.fromJsonArray(localCommands, BaseCommand.class));

        String processedCommands = kvStore.get().get("KV_PROCESSED_COMMAND_LIST", null);
        processedIds.addAll(JsonUtils.fromJsonArray(processedCommands, Long.class));
        execute();
    }

    /**
     * 添加上报Command到队列里，然后立即执行该命令
     *
     * @param commandPayload Command
     */
    public void addCommand(@NonNull BaseCommand commandPayload) {
        // Commands arriving in other processes are dropped, and an already processed id returns
        // early so it is neither saved nor reported again.
        if (!Utils.isMainProcess()) {
            return;
        }
        if (processedIds.contains(commandPayload.id)) {
            Logger.i(TAG, "Receive a processed CoverageStatCommand. " + commandPayload.payload);
            return;
        }
        saveCommand(commandPayload);
        execute();
    }

    /**
     * Serializes the whole pending list under KV_LOCAL_COVERAGE_COMMAND, the key restoreState
     * reads; called after each add, removal or payload change.
     */
    private void persistCommands() {
        kvStore.get().putString("KV_LOCAL_COVERAGE_COMMAND", gson.get().toJson(pendingCommands));
    }

}
