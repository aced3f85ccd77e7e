package loadingimpl;

import com.melvetor.bg.R;

/**
 * Large loading view whose message overlaps the spinner (LoadingType.MESSAGE_OVERLAP).
 */
public class MessageOverlapLoadingDelegate extends ViewLoadingDelegate {
    @Override
    protected int getLayoutId() {
        return R.layout.ui_controller_view_progress_message_large;
    }
}
