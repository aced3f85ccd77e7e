package xmg.mobilebase.basiccomponent.titan.push;

/**
 * Stand-in for the long-link SDK's push handler contract: true when the message was taken.
 */
public interface ITitanPushHandler {
    boolean handleMessage(TitanPushMessage message);
}
