package xmg.mobilebase.basiccomponent.titan.push;

import androidx.annotation.NonNull;

/**
 * Stand-in for the long-link SDK's push message: one message pushed to a business type. Part of
 * the long-link client whose work is its native library (see Titan).
 */
public class TitanPushMessage {
    public int bizType;
    public int subBizType;
    public String msgId;
    public String msgBody;

    @Override
    @NonNull
    public String toString() {
        return "TitanPushMessage{bizType=" + bizType + ", subBizType=" + subBizType + ", msgId=" + msgId
                + ", msgBody=" + msgBody + "}";
    }
}
