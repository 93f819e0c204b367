// Stand-in for the Play services Tasks API, which Maven Central does not serve: a small working
// replacement with only the members app.tasks.TaskUtils calls.
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

// The result of some work that completes once, with a result or an exception.
public class Task<T> {

    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Runnable> continuations = new ArrayList<>();

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    // Nothing in this replacement cancels a task.
    public boolean isCanceled() {
        return false;
    }

    public synchronized T getResult() {
        if (!isSuccessful()) {
            throw new IllegalStateException("Task has no result", exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    // Runs the listener on the executor once the task is complete (at once if it already is).
    public void continueWith(Executor executor, OnCompleteListener<T> listener) {
        Runnable run = () -> executor.execute(() -> listener.onComplete(this));
        synchronized (this) {
            if (!complete) {
                continuations.add(run);
                return;
            }
        }
        run.run();
    }

    // Runs the listener on the main thread.
    public void continueWith(OnCompleteListener<T> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        continueWith(main::post, listener);
    }

    boolean complete(T result, Exception exception) {
        List<Runnable> waiting;
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            waiting = new ArrayList<>(continuations);
            continuations.clear();
        }
        for (Runnable run : waiting) {
            run.run();
        }
        return true;
    }
}
