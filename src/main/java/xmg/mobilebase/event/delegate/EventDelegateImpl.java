package xmg.mobilebase.event.delegate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.event.config.EventDomainConfig;
import xmg.mobilebase.event.config.EventGeneralConfig;
import xmg.mobilebase.event.entity.Event;

/**
 * What the app decides for the event SDK (EventConfig.eventDelegateClass).
 */
public interface EventDelegateImpl {
    /**
     * @return null when the URL has no special settings.
     */
    @Nullable
    EventDomainConfig getDomainConfig(@NonNull String urlWithEvent);

    /**
     * Headers that sign a request body; null for none.
     */
    @Nullable
    Map<String, String> getSignatureWithEvent(@Nullable String param, @Nullable String event, @Nullable String url);

    /**
     * Fields added to every event (the event's own fields win).
     */
    @NonNull
    Map<String, String> getCommonParamsWithEvent(@NonNull String event, @NonNull Event eventEntity);

    @NonNull
    String getUrlWithEvent(@NonNull Event eventEntity);

    /**
     * @return null for the defaults.
     */
    @Nullable
    EventGeneralConfig getGeneralConfig();
}
