package com.lormevio.accounting.util;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * The app-wide event bus: everything posted goes to everyone subscribed, on the main thread (the
 * subscribers change views): an event posted there is handed on at once, one posted on a worker
 * when the main thread comes to it, in the order posted.
 */
public class RxBus {
    /**
     * toSerialized lets onNext come from several threads. PublishProcessor keeps nothing, so a
     * later subscriber misses earlier events.
     */
    private final FlowableProcessor<Object> bus = PublishProcessor.create().toSerialized();

    public void post(final Object event) {
        // On the main thread the event reaches subscribers before post returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.onNext(event);
            return;
        }
        // A new Handler each time, but posts to the main looper still run in the order posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bus.onNext(event);
            }
        });
    }

    /** Every event posted from now on. */
    public Flowable<Object> toObservable() {
        // Events a slow subscriber hasn't taken yet are buffered without a bound.
        return bus.onBackpressureBuffer();
    }

    /** The events of the given type posted from now on. */
    public <T> Flowable<T> toObservable(Class<T> eventType) {
        return toObservable().ofType(eventType);
    }

    /**
     * This and the following names all return the same stream as toObservable.
     */
    public Flowable<Object> toFlowable() {
        return toObservable();
    }

    public Flowable<Object> observe() {
        return toObservable();
    }

    public <T> Flowable<T> observe(Class<T> eventType) {
        return toObservable(eventType);
    }

    public Flowable<Object> observeAll() {
        return toObservable();
    }

    public <T> Flowable<T> ofType(Class<T> eventType) {
        return toObservable(eventType);
    }

    public Flowable<Object> ensureSubscribe() {
        return toObservable();
    }
}
