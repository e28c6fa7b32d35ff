/*
 * Base of the actors. Actor methods run on the main looper; background work runs on
 * commonBackgroundQueue and hands its result back through a Callback or a Promise, whose handler
 * then runs on the main looper.
 */
package io.repro.android.actorkit.foundation;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractActor {
    /**
     * One background thread, so the work handed to it runs in the order given.
     */
    public static final Executor commonBackgroundQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "io.repro.background");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public interface CallbackIdentifier {
        Object getPassthroughObject();
    }

    public interface CallbackHandler<T> {
        void onExecute(CallbackIdentifier callbackIdentifier, T value);
    }

    public interface PromiseHandler<T> {
        void onSuccess(CallbackIdentifier callbackIdentifier, T result);

        void onFailure(CallbackIdentifier callbackIdentifier, Throwable error);
    }

    /**
     * Runs its handler once, on the main looper, unless it was aborted before then.
     */
    public static class Callback<T> implements CallbackIdentifier {
        private final CallbackHandler<T> handler;
        private final AtomicBoolean done = new AtomicBoolean(false);
        private volatile Object passthroughObject;

        Callback(CallbackHandler<T> handler) {
            this.handler = handler;
        }

        public void setPassthroughObject(Object passthroughObject) {
            this.passthroughObject = passthroughObject;
        }

        @Override
        public Object getPassthroughObject() {
            return passthroughObject;
        }

        public void abort() {
            done.set(true);
        }

        public void executeAfterDelay(final T value, long delayMs) {
            mainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (done.compareAndSet(false, true)) {
                        handler.onExecute(Callback.this, value);
                    }
                }
            }, delayMs);
        }
    }

    /**
     * Settled once: the first of fulfill and rejectWithError wins and reaches its handler on the
     * main looper.
     */
    public static class Promise implements CallbackIdentifier {
        private final PromiseHandler<Object> handler;
        private final AtomicBoolean settled = new AtomicBoolean(false);

        Promise(PromiseHandler<Object> handler) {
            this.handler = handler;
        }

        @Override
        public Object getPassthroughObject() {
            return null;
        }

        public void fulfill(final Object result) {
            if (settled.compareAndSet(false, true)) {
                mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(Promise.this, result);
                    }
                });
            }
        }

        public void rejectWithError(final Throwable error) {
            if (settled.compareAndSet(false, true)) {
                mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFailure(Promise.this, error);
                    }
                });
            }
        }
    }

    protected <T> Callback<T> makeCallback(CallbackHandler<T> handler) {
        return new Callback<>(handler);
    }

    @SuppressWarnings("unchecked")
    protected <T> Promise makePromise(PromiseHandler<T> handler) {
        return new Promise((PromiseHandler<Object>) handler);
    }
}
