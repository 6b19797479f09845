package com.obteza.smrtconnect.Helpers;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

/**
 * RxBus class provides methods to publish new event which then can be received via implementing
 * Consumer interface.
 */
public abstract class RxBus {
    /**
     * A single process-wide subject. PublishSubject delivers only events published after a
     * subscription starts; nothing is replayed.
     */
    private static PublishSubject<Object> sSubject = PublishSubject.create();

    /**
     * Publish a new event, any registered consumers will receive it via onNext() method.
     *
     * @param event the event need to publish
     */
    public static void publish(Object event) {
        // Delivered synchronously on the calling thread to every current subscriber. Calls must
        // not overlap across threads, because onNext is not serialised.
        sSubject.onNext(event);
    }

    /**
     * Add a new consumer to collect the published event. To remove this consumer once it is no longer doing
     * anything, calling dispose() method of the returned value at the end of the session between
     * the client and this consumer.
     *
     * @param onNext the implementation of Consumer interface, which contains the onNext instance method
     * @return the Disposable of this subscription
     */
    public static Disposable subscribe(Consumer<Object> onNext) {
        return sSubject.subscribe(onNext);
    }
}
