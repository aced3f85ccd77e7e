/*
 * Keeps one process-wide IOkBizService in a static field, with a lazily created singleton whose
 * constructor fills the field only while it is still null and logs which branch it took. The
 * lookup through newOkBizServiceInstance returns null as written, so the constructor logs the
 * failed lookup and installs a default. That default leaves the sign-limit check and both
 * frequency-limit checks to the interface's default methods, returns an empty path limit key and
 * returns no mock URL. A service set with setIOkBizService before the first getInstance is kept
 * and only logged; setting it later replaces the static for every caller of getIOkBizService.
 */
package okhttp3.strategy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class OkBizServiceHolder {
    private static final String TAG = "OkBizServiceHolder";
    private static IOkBizService iOkBizService = null;

    /**
     * The nested class defers construction to the first getInstance call and relies on class
     * initialization for single creation across threads.
     */
    private static class SingleTon {
        private static final OkBizServiceHolder instance = new OkBizServiceHolder();
    }

    public static OkBizServiceHolder getInstance() {
        return SingleTon.instance;
    }

    @Nullable
    private static IOkBizService newOkBizServiceInstance() {
        return null;
    }

    public static void setIOkBizService(IOkBizService iOkBizService) {
        OkBizServiceHolder.iOkBizService = iOkBizService;
    }

    public IOkBizService getIOkBizService() {
        return iOkBizService;
    }

    private OkBizServiceHolder() {
        // A non-null value here can only come from an earlier setIOkBizService call, since only
        // the setter and this constructor write the field.
        if (iOkBizService == null) {
            try {
                iOkBizService = newOkBizServiceInstance();
                if (iOkBizService != null) {
                    Logger.i(TAG, "realOkBizServiceClass reflect success");
                } else {
                    Logger.i(TAG, "realOkBizServiceClass reflect failed");
                }
            } catch (Exception e) {
                // An Exception is logged and swallowed; control then reaches the null check after
                // the try, which installs the default.
                Logger.i(TAG, e.toString());
            } catch (Throwable th) {
                // Any other Throwable installs the same default and is rethrown, so the static
                // field holds the default but the holder's class initialization fails and
                // getInstance cannot return an instance.
                if (iOkBizService == null) {
                    Logger.i(TAG, "default iOkBizService");
                    iOkBizService = new IOkBizService() {
                        @Override // okhttp3.strategy.IOkBizService
                        public boolean enableSignLimit(Request request) {
                            return IOkBizService.super.enableSignLimit(request);
                        }

                        @Override // okhttp3.strategy.IOkBizService
                        public boolean hitPathRunFrequencyLimit(int businessType, Request request, boolean checkEnable) {
                            return IOkBizService.super.hitPathRunFrequencyLimit(businessType, request, checkEnable);
                        }

                        @Override // okhttp3.strategy.IOkBizService
                        @NonNull
                        public String getPathLimitKey(@NonNull Request request) {
                            // An empty key rather than null, matching the NonNull annotation.
                            return "";
                        }

                        @Override // okhttp3.strategy.IOkBizService
                        public boolean hitPathReadyFrequencyLimit(int businessType, Call call, Callback responseCallback) {
                            return IOkBizService.super.hitPathReadyFrequencyLimit(businessType, call, responseCallback);
                        }

                        @Override // okhttp3.strategy.IOkBizService
                        public String getMockUrl() {
                            return null;
                        }
                    };
                }
                throw th;
            }
            // Reached after a null lookup result or a swallowed Exception; a non-null lookup
            // result is kept as it is.
            if (iOkBizService == null) {
                Logger.i(TAG, "default iOkBizService");
                iOkBizService = new IOkBizService() {
                    @Override // okhttp3.strategy.IOkBizService
                    public boolean enableSignLimit(Request request) {
                        return IOkBizService.super.enableSignLimit(request);
                    }

                    @Override // okhttp3.strategy.IOkBizService
                    public boolean hitPathRunFrequencyLimit(int businessType, Request request, boolean checkEnable) {
                        return IOkBizService.super.hitPathRunFrequencyLimit(businessType, request, checkEnable);
                    }

                    @Override // okhttp3.strategy.IOkBizService
                    @NonNull
                    public String getPathLimitKey(@NonNull Request request) {
                        return "";
                    }

                    @Override // okhttp3.strategy.IOkBizService
                    public boolean hitPathReadyFrequencyLimit(int businessType, Call call, Callback responseCallback) {
                        return IOkBizService.super.hitPathReadyFrequencyLimit(businessType, call, responseCallback);
                    }

                    @Override // okhttp3.strategy.IOkBizService
                    public String getMockUrl() {
                        return null;
                    }
                };
                return;
            }
            return;
        }
        Logger.i(TAG, "IOkBizService not null");
    }
}
