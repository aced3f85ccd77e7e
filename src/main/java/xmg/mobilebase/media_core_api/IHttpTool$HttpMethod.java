/*
 * Lists the two HTTP request methods, GET and POST.
 */
package xmg.mobilebase.media_core_api;

public enum IHttpTool$HttpMethod {
    GET,
    POST
}
