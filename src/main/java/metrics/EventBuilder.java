/*
 * Declares a chainable event description: each setter returns an EventBuilder so calls can be
 * chained, and build ends the chain without returning a value.
 */
package metrics;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

public interface EventBuilder {
    public void build();

    @NonNull
    public EventBuilder setContext(@NonNull Context context);

    @NonNull
    public EventBuilder setCount(int count);

    @NonNull
    public EventBuilder setParams(@NonNull Map<String, String> params);

    @NonNull
    public EventBuilder setPriority(int priority);

    @NonNull
    public EventBuilder setPageName(@NonNull String pageName);

    @NonNull
    public EventBuilder setEventName(@NonNull String eventName);
}
