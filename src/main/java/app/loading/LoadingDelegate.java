package app.loading;

/**
 * A loading view kept by a page (LoadingViewHolder); release() takes it down and frees what it holds.
 */
public interface LoadingDelegate {

    void release();
}
