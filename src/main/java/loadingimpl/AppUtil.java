/*
 * Only names the layout; inflating, spinning and removing it are done by ViewLoadingDelegate.
 */
package loadingimpl;

import com.melvetor.bg.R;

/**
 * Transparent loading view (LoadingType.TRANSPARENT).
 */
public class AppUtil extends ViewLoadingDelegate {
    @Override
    protected int getLayoutId() {
        return R.layout.ui_controller_view_progress_dialog;
    }
}
