package xmg.mobilebase.event.annotation;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Priority of a tracking event: an immediate event is sent at once, the others wait in the event
 * store and go out with the next batch of their URL.
 */
@IntDef({PriorityDef.LOW, PriorityDef.NORMAL, PriorityDef.IMMEDIATE})
@Retention(RetentionPolicy.SOURCE)
public @interface PriorityDef {
    int LOW = 0;
    int NORMAL = 1;
    int IMMEDIATE = 2;
}
