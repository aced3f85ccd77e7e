/*
 * Public entry point of the upload library: one lazily created shared instance holds the
 * host-supplied GalerieInnerImpl and forwards every upload and cancel call to
 * UploadFileServiceImpl. Before forwarding, each upload request is configured with the
 * implementation's app id, network environment and debug flag. The implementation comes from
 * realCallBackClass by reflection at construction or from setGalerieInnerImpl later, and falls
 * back to DefaultInnerImpl, so getGalerieInnerImpl never returns null. Construction also
 * initializes GalerieThreadManager, which runs the async upload paths.
 */
package xmg.mobilebase.common.upload.task;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import okhttp3.Dns;

import app.upload4.GalerieThreadManager;
import log.Logger;
import app.upload3.BaseUploadReq;
import app.upload3.ByteArrayUploadReq;
import app.upload3.ImageUploadResponse;
import app.upload3.VideoUploadReq;
import xmg.mobilebase.common.upload.provider.GalerieExtension;
import xmg.mobilebase.common.upload.provider.GalerieInnerImpl;
import xmg.mobilebase.common.upload.provider.HostProvider;

@Keep
public class GalerieService {
    private static final String TAG = "Galerie.Upload.GalerieService";
    public static final int PUBLIC_NETWORK = 0;
    public static final int OFFICE_NETWORK = 1;

    private String appId = "3";
    private boolean isDebug = false;
    private int networkEnvironment = 0;
    private Dns dns;
    public final static String APPID_C = "3";
    public final static String APPID_B = "4";
    public final static String APPID_OTHERS = "10";

    private GalerieInnerImpl innerImpl;

    /**
     * Read only in the constructor: when non-null, its no-argument constructor supplies innerImpl
     * through newInstance.
     */
    private static Class<? extends GalerieInnerImpl> realCallBackClass;

    private GalerieService() {
        initCallbackInstance();
        GalerieThreadManager.getInstance().init();
    }

    /**
     * Any Exception from reflection is logged and swallowed; the finally block then installs
     * DefaultInnerImpl, so a missing or broken class never leaves innerImpl null.
     */
    private void initCallbackInstance() {
        if (innerImpl == null) {
            try {
                if (realCallBackClass != null) {
                    innerImpl = realCallBackClass.newInstance();

                    if (innerImpl != null) {
                        Logger.infoFormat(TAG, "C impl success, appId:%s, networkEnvironment:%d, isDebug:%b",
                                innerImpl.getAppId(), innerImpl.getNetworkEnvironment(), innerImpl.isDebug());

                        if (innerImpl.getDns() != null) {
                            Logger.i(TAG, "C dns success");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.i(TAG, e.toString());
            } finally {
                if (innerImpl == null) {
                    innerImpl = new DefaultInnerImpl();
                    Logger.i(TAG, "use default impl");
                }
            }
        }
    }

    /**
     * Holder idiom: INSTANCE, together with its thread-manager setup, is created on the first
     * getInstance call and only once.
     */
    private static class GalerieServiceHolder {
        private static final GalerieService INSTANCE = new GalerieService();
    }

    public static GalerieService getInstance() {
        return GalerieServiceHolder.INSTANCE;
    }

    /**
     * configure's return value is cast back to VideoUploadReq, so configure has to return the same
     * request type it was called on.
     */
    private VideoUploadReq wrapFileRequest(@NonNull VideoUploadReq request) {
        return (VideoUploadReq) request.configure(getGalerieInnerImpl().getAppId(),
                getGalerieInnerImpl().getNetworkEnvironment(), getGalerieInnerImpl().isDebug());
    }

    private ByteArrayUploadReq wrapImageRequest(@NonNull ByteArrayUploadReq request) {
        return (ByteArrayUploadReq) request.configure(getGalerieInnerImpl().getAppId(),
                getGalerieInnerImpl().getNetworkEnvironment(), getGalerieInnerImpl().isDebug());
    }

    public void asyncVideoFlowUpload(@NonNull VideoUploadReq request) {
        UploadFileServiceImpl.getInstance().asyncVideoFlowUpload(wrapFileRequest(request));
    }

    public void asyncVideoUpload(@NonNull VideoUploadReq request) {
        UploadFileServiceImpl.getInstance().asyncVideoUpload(wrapFileRequest(request));
    }

    public void asyncUpload(@NonNull VideoUploadReq request) {
        UploadFileServiceImpl.getInstance().asyncUpload(wrapFileRequest(request));
    }

    public String syncUpload(@NonNull VideoUploadReq request) {
        return UploadFileServiceImpl.getInstance().syncUpload(wrapFileRequest(request));
    }

    public void asyncUpload(@NonNull ByteArrayUploadReq request) {
        UploadFileServiceImpl.getInstance().asyncImageUpload(wrapImageRequest(request));
    }

    public ImageUploadResponse syncUpload(@NonNull ByteArrayUploadReq request) {
        return UploadFileServiceImpl.getInstance().syncImageUpload(wrapImageRequest(request));
    }

    /**
     * Cancel calls pass the request unchanged, without configure, straight to
     * UploadFileServiceImpl.
     */
    public boolean cancelAsyncUpload(@NonNull BaseUploadReq request) {
        return UploadFileServiceImpl.getInstance().cancelAsyncUpload(request);
    }

    public boolean cancelSyncUpload(@NonNull BaseUploadReq request) {
        return UploadFileServiceImpl.getInstance().cancelSyncUpload(request);
    }


    /**
     * Falls back to Dns.SYSTEM when the implementation returns null, so callers always get a
     * resolver.
     */
    public Dns getDns() {
        return getGalerieInnerImpl().getDns() == null ? Dns.SYSTEM : getGalerieInnerImpl().getDns();
    }

    public void setGalerieInnerImpl(@NonNull GalerieInnerImpl innerImpl) {
        if (innerImpl != null) {
            this.innerImpl = innerImpl;
            Logger.infoFormat(TAG, "set impl not null, appId : %s, "
                            + "networkEnvironment : %d, isDebug : %b", innerImpl.getAppId(),
                    innerImpl.getNetworkEnvironment(), innerImpl.isDebug());
        }
    }

    @NonNull
    public GalerieInnerImpl getGalerieInnerImpl() {
        return innerImpl;
    }

    /**
     * Fallback implementation: app id "3", public network (0), system DNS, debug off, no
     * extension, and empty strings for user id, version, channel and user agent.
     */
    private static class DefaultInnerImpl implements GalerieInnerImpl {

        @Override
        public GalerieExtension getExtension() {
            return null;
        }

        @Override
        public String getUserId() {
            return "";
        }

        @Override
        public HostProvider getHostProvider() {
            return new HostProvider() {
                @NonNull
                @Override
                public String getUploadHost() {
                    return "xxx.com";
                }

                @NonNull
                @Override
                public String getSignatureHost() {
                    return "xxx.com";
                }
            };
        }

        @Override
        public int getNetworkEnvironment() {
            return 0;
        }

        @Override
        public Dns getDns() {
            return Dns.SYSTEM;
        }

        @Override
        public boolean isDebug() {
            return false;
        }

        @Override
        public String getAppVersion() {
            return "";
        }

        @Override
        public String getChannel() {
            return "";
        }

        @Override
        public String getUserAgent() {
            return "";
        }

        @Override
        public String getAppId() {
            return "3";
        }
    }


}
