/*
 * Subclasses only choose the layout; each instance holds at most one inflated view, and a null
 * loadingView means nothing is shown.
 */
package loadingimpl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melvetor.bg.R;

import app.loading.LoadingDelegate;

/**
 * A loading view laid over a page: show puts the delegate's layout into the page's container
 * (spinning img_loading, the message in tv_loading), release takes it out again.
 */
public abstract class ViewLoadingDelegate implements LoadingDelegate {
    private View loadingView;

    protected abstract int getLayoutId();

    public void show(ViewGroup container, CharSequence message) {
        // Calling show again first removes the previous view, so repeated calls never stack two
        // overlays.
        release();
        // Inflating with attachToRoot false takes layout params from the container but leaves the
        // adding to addView below.
        loadingView = LayoutInflater.from(container.getContext()).inflate(getLayoutId(), container, false);
        View image = loadingView.findViewById(R.id.img_loading);
        if (image != null) {
            image.startAnimation(AnimationUtils.loadAnimation(container.getContext(), R.anim.ui_controller_rotate_animation));
        }
        TextView text = loadingView.findViewById(R.id.tv_loading);
        if (text != null) {
            text.setText(message);
            // A null or empty message hides the text view rather than leaving an empty line.
            text.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
        }
        container.addView(loadingView);
    }

    public boolean isShowing() {
        return loadingView != null;
    }

    @Override
    public void release() {
        if (loadingView == null) {
            return;
        }
        View image = loadingView.findViewById(R.id.img_loading);
        if (image != null) {
            image.clearAnimation();
        }
        // The parent check covers a view already removed by someone else, so release still clears
        // its reference.
        if (loadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        loadingView = null;
    }
}
