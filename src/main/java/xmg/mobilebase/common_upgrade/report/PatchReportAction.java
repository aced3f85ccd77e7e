package xmg.mobilebase.common_upgrade.report;

/**
 * Steps of a hot patch: download, install, load, each begun, ended well or failed.
 */
public enum PatchReportAction {
    DownloadBegin,
    DownloadOk,
    DownloadFail,
    InstallBegin,
    InstallOk,
    InstallFail,
    LoadStart,
    LoadOk,
    LoadFail
}
