/*
 * Constants shared across the SDK: an engine enum that pairs each engine with an integer code, and
 * a set of key names held as reserved.
 */
package xmg.mobilebase.almighty.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface AlmightyConstants {
    enum AiEngine {
        NCNN(0),
        PNN(1);
        public final int value;

        AiEngine(int value) {
            this.value = value;
        }
    }

    Set<String> reservedKeys = new HashSet<>(
            Arrays.asList("SystemVersion", "ModelId", "Mode", "RuleUrl", "Scene", "EventId", "Result"));
}
