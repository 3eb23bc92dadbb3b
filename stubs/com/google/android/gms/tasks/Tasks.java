// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks (play-services-tasks): makes
// tasks that have already completed, as the other stand-ins return them.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    /** A task that has already completed with the given result. */
    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new CompletedTask<>(result, null);
    }

    /** A task that has already completed with the given exception. */
    public static <TResult> Task<TResult> forException(final Exception exception) {
        return new CompletedTask<>(null, exception);
    }

    /** A completed task: successful when it has no exception. */
    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        CompletedTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            // Runs at once, on this thread; Play services posts listeners to the main thread.
            listener.onComplete(this);
            return this;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public TResult getResult() {
            if (exception != null) {
                throw new IllegalStateException("The task failed", exception);
            }
            return result;
        }
    }
}
