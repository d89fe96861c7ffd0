// Stand-in for GeckoView's GeckoResult (GeckoView is a browser engine that no registry serves
// here): a result that completes once with a value or an exception. Listeners run on the main
// thread, posted after completion.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface OnValueListener<T, U> { GeckoResult<U> onValue(T value) throws Throwable; }
    public interface Consumer<T> { void accept(T value); }

    private boolean done;
    private T value;
    private Throwable exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) { GeckoResult<U> result = new GeckoResult<>(); result.complete(value); return result; }
    public static <U> GeckoResult<U> fromException(Throwable exception) { GeckoResult<U> result = new GeckoResult<>(); result.completeExceptionally(exception); return result; }

    public void complete(T value) { finish(value, null); }
    public void completeExceptionally(Throwable exception) { finish(null, exception); }

    private synchronized void finish(T value, Throwable exception) {
        if (done) throw new IllegalStateException("GeckoResult already completed");
        done = true; this.value = value; this.exception = exception;
        for (Runnable listener : waiting) post(listener);
        waiting.clear();
    }

    /** The value once completed, else null. */
    synchronized T value() { return done ? value : null; }

    private synchronized void whenDone(Runnable listener) { if (done) post(listener); else waiting.add(listener); }
    /**
     * Listeners always run on the main looper here. GeckoView runs them on the looper of the
     * thread that created the result.
     */
    private static void post(Runnable listener) { new Handler(Looper.getMainLooper()).post(listener); }

    /** Chains a listener on the value; an exception, thrown or carried, skips it and passes on. */
    public <U> GeckoResult<U> then(OnValueListener<T, U> listener) {
        GeckoResult<U> next = new GeckoResult<>();
        whenDone(() -> {
            if (exception != null) { next.completeExceptionally(exception); return; }
            GeckoResult<U> inner;
            try { inner = listener.onValue(value); } catch (Throwable thrown) { next.completeExceptionally(thrown); return; }
            if (inner == null) next.complete(null); else inner.whenDone(() -> next.finish(inner.value, inner.exception));
        });
        return next;
    }

    public void accept(Consumer<T> onValue, Consumer<Throwable> onException) {
        whenDone(() -> {
            if (exception == null) { if (onValue != null) onValue.accept(value); }
            else if (onException != null) onException.accept(exception);
        });
    }
}
