package mvp;

/**
 * The view side of a presenter/view pair; marks a class as a page's view.
 */
public interface MvpView {
}
