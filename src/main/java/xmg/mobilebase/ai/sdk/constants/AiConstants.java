/*
 * Defines an engine enum with integer values (NCNN 0, PNN 1) and a set of reserved key names.
 */
package xmg.mobilebase.ai.sdk.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * AI常量定义类
 */
public interface AiConstants {

    enum AiEngine {
        NCNN(0),
        PNN(1);

        public final int value;

        AiEngine(int value) {
            this.value = value;
        }
    }

    /**
     * Interface fields are implicitly public static final, so this one set is shared by all users
     * of the interface.
     */
    Set<String> reservedKeys = new HashSet<String>(Arrays.asList("SystemVersion", "ModelId", "Mode",
            "RuleUrl", "Scene", "EventId", "Result", "TimeDiffer", "IsStart",
            "FirstInstall", "Entry", "errCode"));

}
