package app.rx.filter;

import io.reactivex.disposables.b_2;

/**
 * Three independent checks on a b_2 value, each answered by the implementation.
 */
public interface DisposableFilter {
    boolean accept(b_2 disposable);

    boolean retain(b_2 disposable);


    boolean reject(b_2 disposable);
}
