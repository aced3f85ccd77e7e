package xmg.mobilebase.core.track.api.pmm;

/**
 * Kinds of PMM report: the category and type numbers the metric carries, and the path it is sent
 * to. Category 5 is the error category.
 */
public enum PMMReportType {
    API_REPORT(1, 1, "/pmm/api"),
    CUSTOM_REPORT(2, 2, "/pmm/custom"),
    CUSTOM_ERROR_REPORT(5, 3, "/pmm/custom_error");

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
