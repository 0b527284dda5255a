/* Stand-in for the Play services task library (stubs/): called when a Task completes. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
