/*
 * Pairs an integer type with a nullable string value; both are set only by the constructor.
 */
package xmg.mobilebase.arch.config.internal.abexp;

import androidx.annotation.Nullable;

public class AbExpValue {

    @Nullable
    private String value;
    private int type;

    public AbExpValue(int type, @Nullable String value){
        this.type = type;
        this.value = value;
    }


}
