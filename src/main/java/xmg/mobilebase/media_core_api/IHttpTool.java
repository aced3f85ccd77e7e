package xmg.mobilebase.media_core_api;

public interface IHttpTool {
    /**
     * Only GET and POST are defined; no other request method can be expressed.
     */
    public enum HttpMethod {
        GET,
        POST
    }
}
