package reactive;

import functional.BiFunction;
import functional.BooleanSupplier;
import functional.Consumer;
import functional.Function;

import io.reactivex.a_2;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.b_2;
import io.reactivex.e_2;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.i_2;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.l;
import io.reactivex.p;
import io.reactivex.r_2;
import io.reactivex.s_2;

/**
 * Static hooks. Each method reads its volatile field once into a local, so a concurrent change
 * cannot make it null between the check and the call.
 */
public final class RxPlugins {

    @Nullable
    static volatile Function<? super Runnable, ? extends Runnable> runnableDecorator;

    @Nullable
    static volatile Consumer<? super Throwable> errorHandler;

    @Nullable
    static volatile BooleanSupplier asyncModeSupplier;

    @Nullable
    static volatile Function<? super l, ? extends l> observableDecorator;

    @Nullable
    static volatile BiFunction<? super io.reactivex.h_2, ? super i_2, ? extends i_2> flowableDecorator;

    @Nullable
    static volatile Function<? super r_2, ? extends r_2> singleDecorator;

    @Nullable
    static volatile BiFunction<? super l, ? super p, ? extends p> maybeDecorator;

    @Nullable
    static volatile BiFunction<? super r_2, ? super s_2, ? extends s_2> singleObserverDecorator;

    @Nullable
    static volatile BiFunction<? super a_2, ? super b_2, ? extends b_2> completableObserverDecorator;

    @Nullable
    static volatile BiFunction<? super e_2, ? super org.reactivestreams.c_2, ? extends org.reactivestreams.c_2> parallelDecorator;

    static volatile boolean enabled;

    /**
     * Any Throwable from the hook, checked ones included, is rethrown through ExceptionHelper.d.
     * The throw needs no throws clause, so that result is unchecked.
     */
    @NonNull
    static <T, U, R> R applyBinary(@NonNull BiFunction<T, U, R> f, @NonNull T t, @NonNull U u) {
        try {
            return f.apply(t, u);
        } catch (Throwable ex) {
            throw ExceptionHelper.d(ex);
        }
    }

    @NonNull
    static <T, R> R applyUnary(@NonNull Function<T, R> f, @NonNull T t) {
        try {
            return f.apply(t);
        } catch (Throwable ex) {
            throw ExceptionHelper.d(ex);
        }
    }

    /**
     * Errors of these types, subclasses included, reach the handler as they are. onError wraps
     * every other error in UndeliverableException first.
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

    /**
     * Without a decorator the input is returned unchanged. With one, the decorator's result
     * replaces it.
     */
    @NonNull
    public static <T> l<T> onObservableAssembly(@NonNull l<T> onObservableAssembly) {
        Function<? super l, ? extends l> f = observableDecorator;
        if (f != null) {
            return applyUnary(f, onObservableAssembly);
        }
        return onObservableAssembly;
    }

    @NonNull
    public static <T> r_2<T> onSingleAssembly(@NonNull r_2<T> onSingleAssembly) {
        Function<? super r_2, ? extends r_2> f = singleDecorator;
        if (f != null) {
            return applyUnary(f, onSingleAssembly);
        }
        return onSingleAssembly;
    }

    /**
     * False when no supplier is installed. A throwing supplier propagates through
     * ExceptionHelper.d.
     */
    public static boolean getAsyncMode() {
        BooleanSupplier c = asyncModeSupplier;
        if (c != null) {
            try {
                return c.getAsBoolean();
            } catch (Throwable ex) {
                throw ExceptionHelper.d(ex);
            }
        }
        return false;
    }

    /**
     * A null error becomes a NullPointerException. If the handler returns normally, nothing else
     * happens. If it throws, its own exception is printed and reported first, then the original
     * error as well.
     */
    public static void onError(@NonNull Throwable error) {
        Consumer<? super Throwable> f = errorHandler;

        if (error == null) {
            error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else
            if (!isBugError(error)) {
            error = new UndeliverableException(error);
        }

        if (f != null) {
            try {
                f.accept(error);
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                reportUncaught(e);
            }
        }

        // With no handler installed, or after one has thrown, the error goes to the current
        // thread's uncaught handler.
        error.printStackTrace();
        reportUncaught(error);
    }

    @NonNull
    public static Runnable onScheduleRunnable(@NonNull Runnable run) {
        io.reactivex.internal.functions.a_2.b(run, "run is null");
        Function<? super Runnable, ? extends Runnable> f = runnableDecorator;
        if (f == null) {
            return run;
        }
        return applyUnary(f, run);
    }

    /**
     * The decorator may return a different observer; the caller then uses that one instead of o.
     */
    @NonNull
    public static b_2 onCompletableSubscribe(@NonNull a_2 source, @NonNull b_2 o) {
        BiFunction<? super a_2, ? super b_2, ? extends b_2> f = completableObserverDecorator;
        if (f != null) {
            return applyBinary(f, source, o);
        }
        return o;
    }

    @NonNull
    public static <T> i_2<? super T> onFlowableSubscribe(@NonNull io.reactivex.h_2<T> source, @NonNull i_2<? super T> s) {
        BiFunction<? super io.reactivex.h_2, ? super i_2, ? extends i_2> f	 = flowableDecorator;
        if (f != null) {
            return applyBinary(f, source, s);
        }
        return s;
    }

    @NonNull
    public static <T> p<? super T> onMaybeSubscribe(@NonNull l<T> source, @NonNull p<? super T> o) {
        BiFunction<? super l, ? super p, ? extends p> f = maybeDecorator;
        if (f != null) {
            return applyBinary(f, source, o);
        }
        return o;
    }

    @NonNull
    public static <T> s_2<? super T> onSingleSubscribe(@NonNull r_2<T> source, @NonNull s_2<? super T> o) {
        BiFunction<? super r_2, ? super s_2, ? extends s_2> f = singleObserverDecorator;
        if (f != null) {
            return applyBinary(f, source, o);
        }
        return o;
    }

    @NonNull
    public static <T> org.reactivestreams.c_2<? super T> onParallelSubscribe(@NonNull e_2<T> source, @NonNull org.reactivestreams.c_2<? super T> s) {
        BiFunction<? super e_2, ? super org.reactivestreams.c_2, ? extends org.reactivestreams.c_2> f = parallelDecorator;
        if (f != null) {
            return applyBinary(f, source, s);
        }
        return s;
    }

    /**
     * getUncaughtExceptionHandler falls back to the thread's group when no handler was set on the
     * thread.
     */
    static void reportUncaught(@NonNull Throwable error) {
        Thread currentThread = Thread.currentThread();
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, error);
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
