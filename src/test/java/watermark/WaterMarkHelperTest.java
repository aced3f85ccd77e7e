/*
 * Builds a FrameLayout holding one ordinary child as page content and calls setWaterMark on it
 * three times. After each step it checks the child count and the R.id.water_mark view. Two texts
 * in a row must leave one overlay, added after the content child and given a background. An empty
 * text must leave only the content child.
 */
package watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvetor.bg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The page watermark (AppInfoPlugin showWaterMark): one overlay view on top of the content, a new
 * text replaces it, an empty text only removes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaterMarkHelperTest {

    @Test
    public void watermarkIsReplacedAndRemoved() {
        FrameLayout content = new FrameLayout(RuntimeEnvironment.getApplication());
        content.addView(new TextView(content.getContext()));

        // The second call must replace the overlay, not stack another: two children in total, not
        // three.
        WaterMarkHelper.setWaterMark(content, "user 1");
        WaterMarkHelper.setWaterMark(content, "user 2");
        assertEquals(2, content.getChildCount());
        assertNotNull(content.findViewById(R.id.water_mark));
        // Index 1 makes the overlay the last child, and FrameLayout draws its last child on top of
        // the content.
        assertEquals(R.id.water_mark, content.getChildAt(1).getId());
        assertNotNull(content.getChildAt(1).getBackground());

        WaterMarkHelper.setWaterMark(content, "");
        assertEquals(1, content.getChildCount());
        assertNull(content.findViewById(R.id.water_mark));
    }
}
