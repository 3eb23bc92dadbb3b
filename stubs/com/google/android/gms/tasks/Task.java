// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks), which no
// Maven registry serves: the result of an asynchronous operation that listeners can wait on.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /** Calls the listener when the task completes, at once if it has already completed. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /** True once the task has completed with a result and no exception. */
    public abstract boolean isSuccessful();

    /** The result of a successful task. */
    public abstract TResult getResult();
}
