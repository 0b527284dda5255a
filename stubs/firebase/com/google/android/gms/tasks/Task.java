/*
 * Stand-in for the Play services task library (stubs/): a finished result or failure. Listeners
 * run on the main thread, as the library runs them.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) { this.result = result; this.error = error; }

    public boolean isSuccessful() { return error == null; }

    public T getResult() {
        if (error != null) throw new IllegalStateException(error);
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onComplete(this));
        return this;
    }
}
