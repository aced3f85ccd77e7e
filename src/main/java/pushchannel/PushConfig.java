package pushchannel;

/**
 * The push channels' shared configuration.
 */
public class PushConfig {
    public static final PushConfig INSTANCE = new PushConfig();

    private PushConfig() {
    }
}
