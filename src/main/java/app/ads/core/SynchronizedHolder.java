package app.ads.core;

import adclient.AdSession;

/**
 * Holds a value guarded by a lock.
 */
public final class SynchronizedHolder{

    /**
     * The lock is private so that no outside code can hold it and block get or set.
     */
    private final Object lock = new Object();
    /**
     * Null until setValue is first called.
     */
    private AdSession value;

    /**
     * Gets the held value.
     *
     * @return the held value.
     */
    public final AdSession getValue() {
        synchronized (lock) {
            return value;
        }
    }

    /**
     * Sets the held value.
     *
     * @param value the new value.
     */
    public final void setValue(AdSession value) {
        synchronized (lock) {
            this.value = value;
        }
    }
    

}
