package navigation;

/**
 * A route to open in a map app: the app's package, and the start and end points by name and
 * coordinates (as the strings Flutter sends).
 */
public class RouteRequest {
    private String packageName;
    private String fromName;
    private String fromLat;
    private String fromLng;
    private String toName;
    private String toLat;
    private String toLng;

    public String getPackageName() {
        return packageName;
    }

    public RouteRequest setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getFromName() {
        return fromName;
    }

    public RouteRequest setFromName(String fromName) {
        this.fromName = fromName;
        return this;
    }

    public String getFromLat() {
        return fromLat;
    }

    public RouteRequest setFromLat(String fromLat) {
        this.fromLat = fromLat;
        return this;
    }

    public String getFromLng() {
        return fromLng;
    }

    public RouteRequest setFromLng(String fromLng) {
        this.fromLng = fromLng;
        return this;
    }

    public String getToName() {
        return toName;
    }

    public RouteRequest setToName(String toName) {
        this.toName = toName;
        return this;
    }

    public String getToLat() {
        return toLat;
    }

    public RouteRequest setToLat(String toLat) {
        this.toLat = toLat;
        return this;
    }

    public String getToLng() {
        return toLng;
    }

    public RouteRequest setToLng(String toLng) {
        this.toLng = toLng;
        return this;
    }
}
