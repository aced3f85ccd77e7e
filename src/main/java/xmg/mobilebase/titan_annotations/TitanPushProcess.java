package xmg.mobilebase.titan_annotations;

/**
 * Process a Titan push handler receives its messages in.
 */
public enum TitanPushProcess {
    MAIN("main"),
    TITAN("titan");

    private final String name;

    TitanPushProcess(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
