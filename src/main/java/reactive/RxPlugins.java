/*
 * Holds optional global hooks, one volatile static field per kind, which reactive sources call at
 * assembly, at subscription and when scheduling a Runnable. Each entry point reads its field once
 * into a local, returns the input unchanged when it is null, and otherwise returns what the hook
 * produces. Hook failures pass through ExceptionHelper.wrapOrThrow, so callers see unchecked
 * exceptions. onError is the last stop for errors with nowhere to go: it wraps them, gives them to
 * errorHandler if one is set, and otherwise prints them and passes them to the current thread's
 * uncaught-exception handler.
 */
package reactive;


import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.parallel.ParallelFlowable;

import org.reactivestreams.Subscriber;

public final class RxPlugins {

    /**
     * Applied by onScheduleRunnable to each scheduled Runnable; null leaves runnables as given.
     */
    @Nullable
    static volatile Function<? super Runnable, ? extends Runnable> runnableDecorator;

    /**
     * Receives errors from onError after wrapping; if it throws, both its own failure and the
     * original error are reported as uncaught.
     */
    @Nullable
    static volatile Consumer<? super Throwable> errorHandler;

    /**
     * Read only by getAsyncMode; null makes that method return false.
     */
    @Nullable
    static volatile BooleanSupplier asyncModeSupplier;

    @Nullable
    static volatile Function<? super Observable, ? extends Observable> observableDecorator;

    /**
     * Wraps the Subscriber given to a Flowable at subscription; the hook gets the source first and
     * the subscriber second.
     */
    @Nullable
    static volatile BiFunction<? super Flowable, ? super Subscriber, ? extends Subscriber> flowableDecorator;

    @Nullable
    static volatile Function<? super Single, ? extends Single> singleDecorator;

    @Nullable
    static volatile BiFunction<? super Maybe, ? super MaybeObserver, ? extends MaybeObserver> maybeDecorator;

    /**
     * Used at subscription time, unlike singleDecorator, which acts at assembly.
     */
    @Nullable
    static volatile BiFunction<? super Single, ? super SingleObserver, ? extends SingleObserver> singleObserverDecorator;

    @Nullable
    static volatile BiFunction<? super Completable, ? super CompletableObserver, ? extends CompletableObserver> completableObserverDecorator;

    @Nullable
    static volatile BiFunction<? super ParallelFlowable, ? super Subscriber, ? extends Subscriber> parallelDecorator;

    /**
     * Read by isEnabled; as a static boolean it starts false.
     */
    static volatile boolean enabled;

    /**
     * Any Throwable from the hook, checked ones included, is rethrown through ExceptionHelper.wrapOrThrow.
     * The throw needs no throws clause, so that result is unchecked.
     */
    @NonNull
    static <T, U, R> R applyBinary(@NonNull BiFunction<T, U, R> f, @NonNull T t, @NonNull U u) {
        try {
            return f.apply(t, u);
        } catch (Throwable ex) {
            throw ExceptionHelper.wrapOrThrow(ex);
        }
    }

    /**
     * Same wrapping as applyBinary, for one-argument hooks such as the assembly decorators and
     * runnableDecorator.
     */
    @NonNull
    static <T, R> R applyUnary(@NonNull Function<T, R> f, @NonNull T t) {
        try {
            return f.apply(t);
        } catch (Throwable ex) {
            throw ExceptionHelper.wrapOrThrow(ex);
        }
    }

    /**
     * Decides which errors onError passes on unwrapped: the listed types and, since instanceof is
     * used, their subclasses. Example: an IOException returns false and becomes an
     * UndeliverableException, while an IllegalStateException returns true and is passed unchanged.
     */
    static boolean isBugError(Throwable error) {
        if (error instanceof OnErrorNotImplementedException) {
            return true;
        }
        if (error instanceof MissingBackpressureException) {
            return true;
        }
        if (error instanceof IllegalStateException) {
            return true;
        }
        if (error instanceof NullPointerException) {
            return true;
        }
        if (error instanceof IllegalArgumentException) {
            return true;
        }
        if (error instanceof CompositeException) {
            return true;
        }
        return false;
    }

    @NonNull
    public static <T> Observable<T> onObservableAssembly(@NonNull Observable<T> onObservableAssembly) {
        // The volatile field is read once so the null check and the call use the same hook even if
        // another thread swaps it.
        Function<? super Observable, ? extends Observable> f = observableDecorator;
        if (f != null) {
            // The hook works on raw Observable types, so its result comes back as Observable<T>
            // without a check on the element type.
            return applyUnary(f, onObservableAssembly);
        }
        return onObservableAssembly;
    }

    @NonNull
    public static <T> Single<T> onSingleAssembly(@NonNull Single<T> onSingleAssembly) {
        Function<? super Single, ? extends Single> f = singleDecorator;
        if (f != null) {
            return applyUnary(f, onSingleAssembly);
        }
        return onSingleAssembly;
    }

    /**
     * False when no supplier is installed. A throwing supplier propagates through
     * ExceptionHelper.wrapOrThrow.
     */
    public static boolean getAsyncMode() {
        BooleanSupplier c = asyncModeSupplier;
        if (c != null) {
            try {
                return c.getAsBoolean();
            } catch (Throwable ex) {
                throw ExceptionHelper.wrapOrThrow(ex);
            }
        }
        return false;
    }

    public static void onError(@NonNull Throwable error) {
        Consumer<? super Throwable> f = errorHandler;

        // A null error becomes a NullPointerException, so the handler and the fallback always
        // receive an object.
        if (error == null) {
            error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else
            if (!isBugError(error)) {
            // Errors that are not bug types are wrapped so handlers can tell them apart; the
            // original stays as the cause.
            error = new UndeliverableException(error);
        }

        if (f != null) {
            try {
                f.accept(error);
                // Once handled, the fallback reporting below is skipped.
                return;
            } catch (Throwable e) {
                // A failing handler is printed and reported, then execution falls through so the
                // original error is reported as well.
                e.printStackTrace();
                reportUncaught(e);
            }
        }

        // Without a handler the error is printed and sent to the current thread's
        // uncaught-exception handler.
        error.printStackTrace();
        reportUncaught(error);
    }

    @NonNull
    public static Runnable onScheduleRunnable(@NonNull Runnable run) {
        // A null runnable fails here with a NullPointerException before any hook sees it.
        ObjectHelper.requireNonNull(run, "run is null");
        Function<? super Runnable, ? extends Runnable> f = runnableDecorator;
        if (f == null) {
            return run;
        }
        return applyUnary(f, run);
    }

    @NonNull
    public static CompletableObserver onCompletableSubscribe(@NonNull Completable source, @NonNull CompletableObserver o) {
        // The hook gets the source and the observer and returns the observer that is actually
        // subscribed; with no hook the original one is used.
        BiFunction<? super Completable, ? super CompletableObserver, ? extends CompletableObserver> f = completableObserverDecorator;
        if (f != null) {
            return applyBinary(f, source, o);
        }
        return o;
    }

    @NonNull
    public static <T> Subscriber<? super T> onFlowableSubscribe(@NonNull Flowable<T> source, @NonNull Subscriber<? super T> s) {
        BiFunction<? super Flowable, ? super Subscriber, ? extends Subscriber> f	 = flowableDecorator;
        if (f != null) {
            return applyBinary(f, source, s);
        }
        return s;
    }

    @NonNull
    public static <T> MaybeObserver<? super T> onMaybeSubscribe(@NonNull Maybe<T> source, @NonNull MaybeObserver<? super T> o) {
        BiFunction<? super Maybe, ? super MaybeObserver, ? extends MaybeObserver> f = maybeDecorator;
        if (f != null) {
            return applyBinary(f, source, o);
        }
        return o;
    }

    @NonNull
    public static <T> SingleObserver<? super T> onSingleSubscribe(@NonNull Single<T> source, @NonNull SingleObserver<? super T> o) {
        // Uses singleObserverDecorator, not singleDecorator, because this runs at subscription
        // rather than at assembly.
        BiFunction<? super Single, ? super SingleObserver, ? extends SingleObserver> f = singleObserverDecorator;
        if (f != null) {
            return applyBinary(f, source, o);
        }
        return o;
    }

    @NonNull
    public static <T> Subscriber<? super T> onParallelSubscribe(@NonNull ParallelFlowable<T> source, @NonNull Subscriber<? super T> s) {
        // Parallel sources share the Subscriber type with Flowable but have a hook of their own.
        BiFunction<? super ParallelFlowable, ? super Subscriber, ? extends Subscriber> f = parallelDecorator;
        if (f != null) {
            return applyBinary(f, source, s);
        }
        return s;
    }

    static void reportUncaught(@NonNull Throwable error) {
        // Delivery is synchronous on the calling thread; when no handler is set,
        // getUncaughtExceptionHandler returns the thread's group, so the call always has a target.
        Thread currentThread = Thread.currentThread();
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, error);
    }

    public static boolean isEnabled() {
        // A plain volatile read of the flag.
        return enabled;
    }
}
