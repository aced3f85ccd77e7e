package ipc.support;

/**
 * Argument checks of the IPC parts.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * Asserts that the value is not null.
     *
     * @throws IllegalArgumentException when it is null
     */
    public static void assertNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
    }
}
