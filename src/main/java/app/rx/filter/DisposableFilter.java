package app.rx.filter;

import io.reactivex.disposables.Disposable;

/**
 * Three independent checks on a Disposable value, each answered by the implementation.
 */
public interface DisposableFilter {
    boolean accept(Disposable disposable);

    boolean retain(Disposable disposable);


    boolean reject(Disposable disposable);
}
