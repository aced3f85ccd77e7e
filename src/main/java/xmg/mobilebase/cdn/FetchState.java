/*
 * Per-attempt record that prepareAttempt fills and the fetch methods complete with the error and
 * code.
 */
package xmg.mobilebase.cdn;

import net.jalvovia.CdnOptions;

public class FetchState {
    String url;
    long startTime;
    Exception error;
    int code;
    int attempt;

    CdnOptions options;
}
