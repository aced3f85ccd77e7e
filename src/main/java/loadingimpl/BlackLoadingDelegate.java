package loadingimpl;

import com.melvetor.bg.R;

/**
 * Loading view on a dark box (LoadingType.BLACK).
 */
public class BlackLoadingDelegate extends ViewLoadingDelegate {
    @Override
    protected int getLayoutId() {
        return R.layout.ui_controller_view_progress_dialog_black;
    }
}
