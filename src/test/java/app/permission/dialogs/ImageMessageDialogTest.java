package app.permission.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.XmgActivityThread;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import com.melvetor.bg.R;

/**
 * The keep-alive guide's step dialog: it shows its title and tappable text; tapping the text runs
 * the step's action and closes it, the close icon only closes it, and text left empty reads as
 * the default confirm text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageMessageDialogTest {

    @Test
    public void textRunsTheStepCloseOnlyDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XmgActivityThread.setApplication(activity.getApplication());
        AtomicInteger steps = new AtomicInteger();

        ImageMessageDialog step = new ImageMessageDialog(activity, R.drawable.auto_start_step1_guide_img,
                "Step 1", "Next step", v -> steps.incrementAndGet(), false);
        step.show();
        assertEquals("Step 1", ((TextView) step.findViewById(R.id.pic_dialog_description)).getText().toString());
        step.findViewById(R.id.pic_dialog_confirm).performClick();
        assertEquals(1, steps.get());
        assertFalse(step.isShowing());

        ImageMessageDialog other = new ImageMessageDialog(activity, R.drawable.auto_start_step1_guide_img,
                "Step 2", "", v -> steps.incrementAndGet(), false);
        other.show();
        assertTrue(other.isShowing());
        assertEquals(activity.getString(R.string.confirm),
                ((TextView) other.findViewById(R.id.pic_dialog_confirm)).getText().toString());
        other.findViewById(R.id.pic_dialog_close).performClick();
        assertEquals(1, steps.get());
        assertFalse(other.isShowing());
    }
}
