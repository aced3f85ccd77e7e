/*
 * Supplies the event-reporting library with a per-URL domain config, common request parameters and
 * the upload URL. When the report module says a URL is disabled, the URL is marked deprecated and,
 * if a remote switch allows, its stored events are deleted on the event database thread pool. The
 * signature and general config hooks return null.
 */
package app.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportProvider;

import event2.EventDatabaseManager;
import app.network2.DeviceInfoParams;
import app.threads.ThreadPools;

import java.util.Map;

import xmg.mobilebase.event.config.EventDomainConfig;
import xmg.mobilebase.event.config.EventGeneralConfig;
import xmg.mobilebase.event.delegate.EventDelegateImpl;
import xmg.mobilebase.event.entity.Event;

public class BgEventDelegate implements EventDelegateImpl {

    private static final String TAG = "BGEventDelegateImpl";

    /**
     * Set from outside this class; while it is null, getDomainConfig always returns null and no
     * URL is deprecated.
     */
    public static ReportProvider reportApi;

    @Override
    public EventDomainConfig getDomainConfig(@NonNull String urlWithEvent) {
        if (reportApi != null && !reportApi.isEnabledFor(urlWithEvent)){
            EventDomainConfig config = new EventDomainConfig();
            config.setDeprecated(true);
            // The remote switch defaults to true, so deletion happens unless config turns it off.
            boolean enable = ModuleApi.get(RemoteConfigApi.class).isFlowControl("manual_delete_deprecate_yolo", true);
            Log.info(TAG, "getDomainConfig setDeprecated url=" + urlWithEvent);
            if(enable){
                // Deletion runs later on the event database pool, so the deprecated config is
                // returned before the stored events are gone.
                ThreadPools.getEventDbThreadPool().post("Event.deprecate", () -> clearDeprecatedUrl(urlWithEvent));
            }
            return config;
        }
        // A null result means the URL gets no special config.
        return null;
    }

    private static void clearDeprecatedUrl(String urlWithEvent) {
        EventDatabaseManager.getInstance().deleteEventsByUrl(urlWithEvent);
    }


    @Nullable
    @Override
    public Map<String, String> getSignatureWithEvent(@Nullable String param, @Nullable String event, @Nullable String url) {
        return null;
    }

    @NonNull
    @Override
    public Map<String, String> getCommonParamsWithEvent(@NonNull String event, @NonNull Event eventEntity) {
        return DeviceInfoParams.buildCommonParams(event, eventEntity);
    }

    @NonNull
    @Override
    public String getUrlWithEvent(@NonNull Event eventEntity) {
        // Every event gets the same URL, the YOLO_EVENT domain plus a fixed path, whatever the
        // entity holds.
        return ModuleApi.get(DomainApi.class).getDomain(DomainType.YOLO_EVENT) + "/com/t.gif";
    }

    @Nullable
    @Override
    public EventGeneralConfig getGeneralConfig() {
        return null;
    }



}
