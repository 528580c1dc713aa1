package com.quamerio.lib.android.os;

import android.os.Handler;

import java.lang.ref.WeakReference;

public final class HandlerUtils {

    /**
     * A Handler on the creating thread's looper that holds its owner weakly; getOwner() is null
     * once the owner is gone.
     */
    public static abstract class WeakReferenceHandler<T> extends Handler {

        private final WeakReference<T> owner;

        public WeakReferenceHandler(T owner) {
            this.owner = new WeakReference<T>(owner);
        }

        public T getOwner() {
            return owner.get();
        }
    }

    private HandlerUtils() {}
}
