package xmg.mobilebase.basekit.http.entity;

/**
 * The error part of an HTTP result (QuickHttpResult's error type).
 */
public class HttpError {
}
