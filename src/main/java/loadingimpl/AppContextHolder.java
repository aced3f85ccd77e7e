package loadingimpl;

import com.melvetor.bg.R;

/**
 * Loading view with a message under the spinner (LoadingType.MESSAGE).
 */
public class AppContextHolder extends ViewLoadingDelegate {
    @Override
    protected int getLayoutId() {
        return R.layout.ui_controller_view_progress_message;
    }
}
