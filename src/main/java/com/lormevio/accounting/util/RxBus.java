package com.lormevio.accounting.util;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * The app-wide event bus: everything posted goes to everyone subscribed at that moment, on the
 * poster's thread.
 */
public class RxBus {
    private final FlowableProcessor<Object> bus = PublishProcessor.create().toSerialized();

    public void post(Object event) {
        bus.onNext(event);
    }

    /** Every event posted from now on. */
    public Flowable<Object> toObservable() {
        return bus.onBackpressureBuffer();
    }

    /** The events of the given type posted from now on. */
    public <T> Flowable<T> toObservable(Class<T> eventType) {
        return toObservable().ofType(eventType);
    }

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
