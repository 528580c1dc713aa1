/*
 * A WeakReferenceHandler whose get() returns the weakly held reference, or null once it has been
 * collected.
 */
package com.quamerio.lib.android.os;

public final class WeakHandler {

    public static class RefHolder<T> extends HandlerUtils.WeakReferenceHandler<T> {

        public RefHolder(T ref) {
            super(ref);
        }

        public T get() {
            return getOwner();
        }
    }

    private WeakHandler() {}
}
