/*
 * Turns each step of fetching and saving a new version into one analytics event. Each public
 * static method builds a string map whose "event" value names the step and outcome: download,
 * verify, decrypt, decompress, diff, md5_check and save, each with _start, _succ and _fail, plus
 * perceive_version. It logs that map under one tag and sends it at once through
 * ReportUtils.reportImmediately with the id 10845, passing null as the third argument in every
 * call. Timings go in a second map of longs, built only by the methods that send a _succ event and
 * by reportDownloadStart; the other methods pass null there. The class keeps no state, so nothing
 * ties a start event to its outcome except the version, flag and perceiveType values the caller
 * repeats in each call.
 */
package app.remoteconfig2;

import remoteconfig.MapBuilder;
import remoteconfig.ReportUtils;
import log.Logger;

import java.util.Map;

public class ConfigReportUpdate {

    /**
     * Sends decompress_fail with the caller's reason under decompress_fail_reason_msg. The
     * booleans become "true" or "false" through String.valueOf, so every value in the map is a
     * String. Parameters follow the common fail order: flags, old then new version, reason,
     * perceiveType. All these strings share one type, so swapping two of them still compiles but
     * files the values under the wrong keys.
     */
    public static void reportDecompressFail(boolean isDiff,
                                            boolean isDownGrade,
                                            String oldVersion,
                                            String newVersion,
                                            String decompress_fail_reason_msg,
                                            String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "decompress_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("decompress_fail_reason_msg", decompress_fail_reason_msg)
                .getMap();
        // The map is logged before it is sent, so the log line shows exactly the fields handed to
        // the reporter.
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDecompressFail map: " + map);
        // The fourth argument carries long-valued timings and is null here because this event has
        // none.
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends decompress_start with only the five shared fields: the two flags, perceiveType and
     * both versions. No time is taken or recorded here, so the duration later given to
     * reportDecompressSucc does not come from this call.
     */
    public static void reportDecompressStart(boolean isDiff,
                                             boolean isDownGrade,
                                             String oldVersion,
                                             String newVersion,
                                             String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "decompress_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDecompressStart map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends decompress_succ and puts the duration in a separate Map<String, Long> under
     * decompressTime rather than in the string map, so it reaches the reporter as a number. The
     * value passes through unchanged, in whatever unit the caller measured.
     */
    public static void reportDecompressSucc(boolean isDiff,
                                            boolean isDownGrade,
                                            long decompressTime,
                                            String oldVersion,
                                            String newVersion,
                                            String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "decompress_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("decompressTime", decompressTime)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDecompressSucc map: " + map + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, map, null, longMap);
    }

    /**
     * Has the same shape as reportDecompressFail, but sends the event decrypt_fail and puts the
     * reason under decrypt_fail_reason_msg. Each stage uses its own reason key, so a query on one
     * stage's reason key never sees another stage's text.
     */
    public static void reportDecryptFail(boolean isDiff,
                                         boolean isDownGrade,
                                         String oldVersion,
                                         String newVersion,
                                         String decrypt_fail_reason_msg,
                                         String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "decrypt_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("decrypt_fail_reason_msg", decrypt_fail_reason_msg)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDecryptFail map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends decrypt_start with the five shared fields and no timing.
     */
    public static void reportDecryptStart(boolean isDiff,
                                          boolean isDownGrade,
                                          String oldVersion,
                                          String newVersion,
                                          String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "decrypt_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDecryptStart map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends decrypt_succ with decryptTime in the long map; the same key reappears in
     * reportSaveSuccess, which reports every stage time together.
     */
    public static void reportDecryptSucc(boolean isDiff,
                                         boolean isDownGrade,
                                         long decryptTime,
                                         String oldVersion,
                                         String newVersion,
                                         String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "decrypt_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("decryptTime", decryptTime)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDecryptSucc map: " + map + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, map, null, longMap);
    }

    /**
     * Sends diff_fail with the reason under diff_fail_reason_msg. Like every method here, it
     * copies isDiff as given and does not check it against the event.
     */
    public static void reportDiffFail(boolean isDiff,
                                      boolean isDownGrade,
                                      String oldVersion,
                                      String newVersion,
                                      String diff_fail_reason_msg,
                                      String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "diff_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("diff_fail_reason_msg", diff_fail_reason_msg)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDiffFail map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends diff_start with the shared fields only.
     */
    public static void reportDiffStart(boolean isDiff,
                                       boolean isDownGrade,
                                       String oldVersion,
                                       String newVersion,
                                       String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "diff_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDiffStart map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends diff_succ with diffTime in the long map.
     */
    public static void reportDiffSucc(boolean isDiff,
                                      boolean isDownGrade,
                                      long diffTime,
                                      String oldVersion,
                                      String newVersion,
                                      String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "diff_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("diffTime", diffTime)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDiffSucc map: " + map + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, map, null, longMap);
    }

    /**
     * Only the download events add downloadUrl. Here the reason parameter comes before
     * perceiveType and downloadUrl, so callers pass (flags, oldVersion, newVersion, reason,
     * perceiveType, downloadUrl).
     */
    public static void reportDownloadFail(boolean isDiff,
                                          boolean isDownGrade,
                                          String oldVersion,
                                          String newVersion,
                                          String download_fail_reason_msg,
                                          String perceiveType,
                                          String downloadUrl
    ) {
        Map<String, String> map = MapBuilder.of("event", "download_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("downloadUrl", downloadUrl)
                .put("download_fail_reason_msg", download_fail_reason_msg)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDownloadFail map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Unlike the other start methods, this one takes perceiveType before the versions. It is also
     * the only start event with a long value: the timestamp passed in, sent under
     * start_download_time.
     */
    public static void reportDownloadStart(boolean isDiff,
                                           boolean isDownGrade,
                                           String perceiveType,
                                           long startTime,
                                           String oldVersion,
                                           String newVersion,
                                           String downloadUrl
    ) {
        Map<String, String> map = MapBuilder.of("event", "download_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("downloadUrl", downloadUrl)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("start_download_time", startTime)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDownloadStart map: " + map + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, map, null, longMap);
    }

    /**
     * Sends download_succ. The int downloadSize goes into the string map as text under
     * download_size, so 2048 arrives as "2048", while downloadTime goes into the long map.
     */
    public static void reportDownloadSucc(boolean isDiff,
                                          boolean isDownGrade,
                                          long downloadTime,
                                          String oldVersion,
                                          String newVersion,
                                          String perceiveType,
                                          String downloadUrl,
                                          int downloadSize
    ) {
        Map<String, String> map = MapBuilder.of("event", "download_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("downloadUrl", downloadUrl)
                .put("download_size", String.valueOf(downloadSize))
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("downloadTime", downloadTime)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportDownloadSucc map: " + map + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, map, null, longMap);
    }

    /**
     * Sends md5_check_fail with the reason under md5_fail_reason_msg; that key lacks the _check
     * part used in the event name.
     */
    public static void reportMd5CheckFail(boolean isDiff,
                                          boolean isDownGrade,
                                          String oldVersion,
                                          String newVersion,
                                          String md5_fail_reason_msg,
                                          String perceiveType
    ) {
        Map<String, String> map = MapBuilder.of("event", "md5_check_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("md5_fail_reason_msg", md5_fail_reason_msg)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportMd5CheckFail map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends md5_check_start with the shared fields and no timing.
     */
    public static void reportMd5CheckStart(boolean isDiff,
                                           boolean isDownGrade,
                                           String oldVersion,
                                           String newVersion,
                                           String perceiveType) {
        Map<String, String> map = MapBuilder.of("event", "md5_check_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportMd5CheckStart map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends md5_check_succ with md5Time in the long map.
     */
    public static void reportMd5CheckSucc(boolean isDiff,
                                          boolean isDownGrade,
                                          long md5Time,
                                          String oldVersion,
                                          String newVersion,
                                          String perceiveType) {
        Map<String, String> map = MapBuilder.of("event", "md5_check_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("md5Time", md5Time)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportMd5CheckSucc map: " + map + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, map, null, longMap);
    }

    /**
     * Sends perceive_version carrying only perceiveType: no flags, no versions and no long map.
     * The value is passed on without any check.
     */
    public static void reportPerceive(String perceiveType) {
        Map<String, String> map = MapBuilder.of("event", "perceive_version")
                .put("perceiveType", perceiveType)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportPerceive map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends save_fail, but its parameters differ from the other fail methods: the reason comes
     * before oldVersion and newVersion. A call copied from another fail method would still
     * compile, yet it would put the versions and the reason under the wrong keys.
     */
    public static void reportSaveFail(boolean isDiff,
                                      boolean isDownGrade,
                                      String save_fail_reason_msg,
                                      String oldVersion,
                                      String newVersion,
                                      String perceiveType) {
        Map<String, String> map = MapBuilder.of("event", "save_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("save_fail_reason_msg", save_fail_reason_msg)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportSaveFail map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends save_start with the shared fields and no timing.
     */
    public static void reportSaveStart(boolean isDiff,
                                       boolean isDownGrade,
                                       String oldVersion,
                                       String newVersion,
                                       String perceiveType) {
        Map<String, String> map = MapBuilder.of("event", "save_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportSaveStart map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends save_succ as a summary of the whole run. The string map adds downgrade_type and leaves
     * out any URL. The long map holds nine values: the seven per-stage times from download to
     * save, plus updateFinishTime and downgrade_pre_time. Each value is copied as given, with
     * nothing here checking that a stage actually ran.
     */
    public static void reportSaveSuccess(long downloadTime,
                                         long verifyTime,
                                         long decryptTime,
                                         long decompressTime,
                                         long diffTime,
                                         long md5Time,
                                         long saveTime,
                                         boolean isDiff,
                                         boolean isDownGrade,
                                         long updateFinishTime,
                                         String oldVersion,
                                         String newVersion,
                                         String downgradeType,
                                         long downgradePreTime,
                                         String perceiveType) {
        Map<String, String> map = MapBuilder.of("event", "save_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("downgrade_type", downgradeType)
                .put("perceiveType", perceiveType)
                .getMap();
        // Every duration for this event goes into this long map; the string map above carries
        // none.
        Map<String, Long> longMap = MapBuilder.of("downloadTime", downloadTime)
                .put("verifyTime", verifyTime)
                .put("decryptTime", decryptTime)
                .put("decompressTime", decompressTime)
                .put("diffTime", diffTime)
                .put("md5Time", md5Time)
                .put("saveTime", saveTime)
                .put("updateFinishTime", updateFinishTime)
                .put("downgrade_pre_time", downgradePreTime)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportSaveSuccess map: " + map + " longMap:" + longMap);
        ReportUtils.reportImmediately(10845L, map, null, longMap);
    }

    /**
     * Sends verify_fail with the reason under verify_fail_reason_msg, in the common fail parameter
     * order.
     */
    public static void reportVerifyFail(boolean isDiff,
                                        boolean isDownGrade,
                                        String oldVersion,
                                        String newVersion,
                                        String verify_fail_reason_msg,
                                        String perceiveType) {
        Map<String, String> map = MapBuilder.of("event", "verify_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("verify_fail_reason_msg", verify_fail_reason_msg)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportVerifyFail map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends verify_start with the shared fields and no timing.
     */
    public static void reportVerifyStart(boolean isDiff,
                                         boolean isDownGrade,
                                         String oldVersion,
                                         String newVersion,
                                         String perceiveType) {
        Map<String, String> map = MapBuilder.of("event", "verify_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportVerifyStart map: " + map);
        ReportUtils.reportImmediately(10845L, map, null, null);
    }

    /**
     * Sends verify_succ with verifyTime in the long map.
     */
    public static void reportVerifySucc(boolean isDiff,
                                        boolean isDownGrade,
                                        long verifyTime,
                                        String oldVersion,
                                        String newVersion,
                                        String perceiveType) {
        Map<String, String> map = MapBuilder.of("event", "verify_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("verifyTime", verifyTime)
                .getMap();
        Logger.i("RemoteConfig.ConfigReportUpdate", "reportVerifySucc map: " + map + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, map, null, longMap);
    }

}
