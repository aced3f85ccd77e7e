package xmg.mobilebase.titan_annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Titan push handler: the biz types it handles, the processes it receives them in, and
 * whether the titan process takes them when the main process is gone (pushProcBackUp).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TitanHandler {
    int[] biztypes();

    TitanPushProcess[] pushMsgReceiveProc() default {TitanPushProcess.MAIN};

    boolean pushProcBackUp() default false;
}
