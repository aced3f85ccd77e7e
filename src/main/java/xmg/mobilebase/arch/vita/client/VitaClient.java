package xmg.mobilebase.arch.vita.client;

/**
 * The component service client; Env is the service environment the app may choose.
 */
public class VitaClient {

    public enum Env {
        PROD,
        TEST
    }
}
