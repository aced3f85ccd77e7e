// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): a task class marked so
// is created once and reused for every call.
package cc.suitalk.ipcinvoker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Singleton {
}
