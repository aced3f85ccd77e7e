/*
 * Builds the delegate and the error receiver lazily from the classes in the current EventConfig,
 * under this manager's lock, and keeps each in a volatile field. getGeneralConfig and
 * getDomainConfig read through the delegate, so they answer with defaults or null until a delegate
 * can be made.
 */
package xmg.mobilebase.event.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eventerror.EventErrorDelegate;

import log.Logger;

import xmg.mobilebase.event.EventConfig;
import xmg.mobilebase.event.delegate.EventDelegateImpl;

/**
 * Creates the app's event delegate (EventConfig.eventDelegateClass) and error receiver
 * (EventConfig.componentClass) once and answers the SDK's settings through them.
 */
public class EventConfigManager {
    private static final String TAG = "Event.EventConfigManager";
    private static final EventConfigManager INSTANCE = new EventConfigManager();

    private volatile EventDelegateImpl delegate;
    private volatile EventErrorDelegate errorDelegate;

    public static EventConfigManager getInstance() {
        return INSTANCE;
    }

    @Nullable
    public EventDelegateImpl getDelegate() {
        // Double-checked: the unlocked read skips the lock once a delegate exists, and the second
        // check inside the lock stops two threads from each creating one.
        if (delegate == null) {
            synchronized (this) {
                Class<?> clazz = EventConfig.getInstance().eventDelegateClass;
                // While the class is unset or creation throws, the field stays null and every
                // later call tries again, so a class set after the first call still takes effect.
                if (delegate == null && clazz != null) {
                    try {
                        delegate = (EventDelegateImpl) clazz.newInstance();
                    } catch (Exception e) {
                        Logger.error(TAG, "create delegate failed " + e);
                    }
                }
            }
        }
        return delegate;
    }

    /**
     * The receiver of the SDK's own errors (EventConfig.componentClass), created once.
     */
    @Nullable
    public EventErrorDelegate getErrorDelegate() {
        if (errorDelegate == null) {
            synchronized (this) {
                Class<?> clazz = EventConfig.getInstance().componentClass;
                if (errorDelegate == null && clazz != null) {
                    try {
                        errorDelegate = (EventErrorDelegate) clazz.newInstance();
                    } catch (Exception e) {
                        Logger.error(TAG, "create error delegate failed " + e);
                    }
                }
            }
        }
        return errorDelegate;
    }

    @NonNull
    public EventGeneralConfig getGeneralConfig() {
        EventDelegateImpl d = getDelegate();
        EventGeneralConfig config = d != null ? d.getGeneralConfig() : null;
        // Never null: with no delegate, or a delegate that returns null, callers get the defaults
        // (1000 stored events, batches of 20).
        return config != null ? config : new EventGeneralConfig();
    }

    @Nullable
    public EventDomainConfig getDomainConfig(@NonNull String url) {
        EventDelegateImpl d = getDelegate();
        // Null either when no delegate exists or when the delegate has no settings for this URL.
        return d != null ? d.getDomainConfig(url) : null;
    }
}
