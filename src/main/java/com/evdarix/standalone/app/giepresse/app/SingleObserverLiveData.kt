package com.evdarix.standalone.app.giepresse.app

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An observable that sends only new updates after subscription.
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleObserverLiveData<T> : MutableLiveData<T>() {

    /**
     * Set by every setValue and cleared by the first delivery, so a value is forwarded once and
     * never replayed to an observer that subscribes later.
     */
    private val pending: AtomicBoolean = AtomicBoolean(false)
    private val observers: MutableSet<Observer<in T>> = mutableSetOf()

    @MainThread
    override fun observeForever(observer: Observer<in T>) {
        /*
        * Only the latest observer is kept; removing the clear would allow
        * more than one observer
        * */
        observers.clear()
        observers.add(observer)
        // The internal observer is registered only once, while the base class has no observers
        // yet; later calls only replace the kept observer.
        if (!hasObservers()) {
            super.observeForever(internalObserver)
        }
    }

    @MainThread
    override fun removeObserver(observer: Observer<in T>) {
        observers.remove(observer)
        // The internal observer is detached only once no external observer is left, so delivery
        // stops.
        if (observers.size == 0) {
            super.removeObserver(internalObserver)
        }
    }

    @MainThread
    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    private val internalObserver = Observer<T> { t ->
        if (pending.compareAndSet(true, false)) {
            for (observer in observers) {
                observer.onChanged(t)
            }
        }
    }
}
