package xmg.mobilebase.app_upgrade.http;

/**
 * Steps of an app upgrade reported to the upgrade server, each with the code the report carries.
 */
public enum ReportAction {
    DownloadBegin(1),
    DownloadOk(2),
    DownloadFail(3),
    InstallOk(4);

    public final int code;

    ReportAction(int code) {
        this.code = code;
    }
}
