/*
 * Keeps one process-wide OkBizService, built the first time getInstance runs. The nested
 * SingletonHolder is initialized lazily, and the JVM runs class initialization once, so the
 * constructor runs once. If okBizServiceClass is set, an instance is created by reflection.
 * Otherwise, or on any failure, a fallback whose getBizName returns null is installed, so
 * getOkBizService never returns null.
 */
package xmg.mobilebase.http;

import log.Logger;

public class OkBizServiceHolder {

    private static Class<? extends OkBizService> okBizServiceClass;

    private static OkBizService okBizService;

    private OkBizServiceHolder() {
        if (okBizService == null) {
            try {
                if (okBizServiceClass != null) {
                    // newInstance needs an accessible no-argument constructor. Any exception lands
                    // in the catch, and the finally then installs the fallback.
                    okBizService = okBizServiceClass.newInstance();
                    if (okBizService != null) {
                        Logger.info("OkBizServiceHolder", "realOkBizServiceClass reflect success");
                    } else {
                        Logger.info("OkBizServiceHolder", "realOkBizServiceClass reflect failed");
                    }
                } else {
                    Logger.info("OkBizServiceHolder", "realOkBizServiceClass is empty");
                }
            } catch (Exception exception) {
                Logger.info("OkBizServiceHolder", exception.toString());
            } finally {
                if (okBizService == null) {
                    Logger.info("OkBizServiceHolder", "default iOkBizService");
                    okBizService = new OkBizService() {
                        @Override
                        public String getBizName() {
                            return null;
                        }
                    };
                }
            }
        } else {
            Logger.info("OkBizServiceHolder", "IOkBizService not null");
        }
    }

    public static OkBizServiceHolder getInstance() {
        return OkBizServiceHolder.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final OkBizServiceHolder INSTANCE = new OkBizServiceHolder();
    }

    public OkBizService getOkBizService() {
        return okBizService;
    }
}
