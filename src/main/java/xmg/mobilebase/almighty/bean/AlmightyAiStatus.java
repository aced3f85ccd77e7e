/*
 * Immutable result status made of an AlmightyAiCode, a numeric business code and an optional
 * message.
 */
package xmg.mobilebase.almighty.bean;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AlmightyAiStatus {
    @NonNull
    public final AlmightyAiCode code;
    public final int bizCode;
    @Nullable
    public final String msg;

    /**
     * The constructors chain downward, so leaving out arguments gives an empty msg and a bizCode
     * of 0. Only the three-argument form sets bizCode.
     */
    public AlmightyAiStatus(@NonNull AlmightyAiCode code) {
        this(code, "");
    }

    public AlmightyAiStatus(@NonNull AlmightyAiCode code, @Nullable String msg) {
        this(code, 0, msg);
    }

    public AlmightyAiStatus(@NonNull AlmightyAiCode code, int bizCode, @Nullable String msg) {
        this.code = code;
        this.bizCode = bizCode;
        this.msg = msg;
    }

    @NonNull
    @Override
    public String toString() {
        return "AlmightyAiStatus{" +
                "code=" + code +
                ", bizCode=" + bizCode +
                ", msg='" + msg + '\'' +
                '}';
    }
}
