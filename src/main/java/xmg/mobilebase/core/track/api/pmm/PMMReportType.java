package xmg.mobilebase.core.track.api.pmm;

/**
 * Kinds of PMM report: the category and type numbers the metric carries, and the path it is sent
 * to. Category 5 is the error category; the type is the sampling item type of the PMM sampler.
 */
public enum PMMReportType {
    API_REPORT(1, 100, "/api/pmm/api"),
    CUSTOM_REPORT(4, 400, "/api/pmm/defined"),
    API_ERROR_REPORT(5, 500, "/api/pmm/api_error"),
    RESOURCE_ERROR_REPORT(5, 501, "/api/pmm/resource_error"),
    CUSTOM_ERROR_REPORT(5, 502, "/api/pmm/custom_error"),
    FRONT_LOG_REPORT(6, 600, "/api/pmm/front_log");

    private final int category;
    private final int type;
    private final String path;

    PMMReportType(int category, int type, String path) {
        this.category = category;
        this.type = type;
        this.path = path;
    }

    public int getCategory() {
        return category;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
