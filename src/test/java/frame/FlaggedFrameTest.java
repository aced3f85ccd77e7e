package frame;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Frames whose data a subclass fills in later start with no array.
 */
public class FlaggedFrameTest {

    @Test
    public void frameWithoutArrayHasNoData() {
        assertNull(new PaddedFrame().getData());
    }
}
