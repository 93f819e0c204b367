/*
 * Blocks a thread until a task settles, runs a task-producing Callable on an executor, and races
 * two tasks so the first to settle decides a new task. The async helpers each create a
 * TaskCompletionSource and hook continuations that copy an inner task's outcome into it. They
 * return its task at once. The blocking wait runs its latch continuation on a private executor, so
 * the waiting thread does not have to be free.
 */
package app.tasks;

import android.annotation.SuppressLint;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tasks.OnCompleteListener;
import tasks.Task;
import tasks.TaskCompletionSource;

public final class TaskUtils {

    /**
     * Runs awaitTask's count-down continuation apart from the caller, so the latch can open even
     * while the caller's thread, the main thread included, sits blocked in await.
     */
    private static final ExecutorService executor =
            ExecutorUtils.newExecutor("awaitEvenIfOnMainThread task continuation executor");


    public static <T> T awaitTask(Task<T> task) throws InterruptedException, TimeoutException {
        CountDownLatch latch = new CountDownLatch(1);
        task.continueWith(executor, t -> countDownOnComplete(latch,t));
        // The wait is 3 seconds on the main looper's thread and 4 seconds elsewhere. The boolean
        // from await is ignored because the checks below read the task's own state.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            latch.await(3L, TimeUnit.SECONDS);
        } else {
            latch.await(4L, TimeUnit.SECONDS);
        }

        // A task still incomplete after the wait fails every check and ends as a TimeoutException.
        if (task.isSuccessful()) {
            return task.getResult();
        } else if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        } else if (task.isComplete()) {
            throw new IllegalStateException(task.getException());
        } else {
            throw new TimeoutException();
        }
    }

    // Waits without giving up on interrupts, restoring the interrupt flag afterwards.
    public static boolean awaitLatch(CountDownLatch latch, long timeout, TimeUnit unit) {
        boolean interrupt = false;
        try {
            long remainingNanos = unit.toNanos(timeout);
            long end = System.nanoTime() + remainingNanos;

            while(true) {
                try {
                    // After an interrupt the loop waits only for what is left of the original
                    // deadline. Once end has passed, remainingNanos is zero or negative and await
                    // returns the latch state at once.
                    return latch.await(remainingNanos, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    interrupt = true;
                    remainingNanos = end - System.nanoTime();
                }
            }
        } finally {
            if (interrupt) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static <T> Task<T> callAsync(Executor executor, Callable<Task<T>> callable) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // The callable and the continuation on the task it returns both run on this executor. An
        // exception from call() fails the returned task instead of escaping into the executor.
        executor.execute(() ->runCallable(callable,executor,source));
        return source.getTask();
    }

    private static Object countDownOnComplete(CountDownLatch latch, Task task) {
        latch.countDown();
        return null;
    }

    private static Object forwardResult(TaskCompletionSource source, Task task) {
        if (task.isSuccessful()) {
            source.setResult(task.getResult());
        } else if (task.getException() != null) {
            source.setException(task.getException());
        }
        return null;
    }

    private static void runCallable(Callable callable, Executor executor, TaskCompletionSource source) {
        try {
            ((Task)callable.call()).continueWith(executor, result ->forwardResult(source,result));
        } catch (Exception e) {
            source.setException(e);
        }

    }


    private static Void propagateResult(TaskCompletionSource source, Task task) {
        if (task.isSuccessful()) {
            source.trySetResult(task.getResult());
        } else if (task.getException() != null) {
            source.trySetException(task.getException());
        }

        return null;
    }

    private static Void propagateCompletion(TaskCompletionSource source, Task task) {
        if (task.isSuccessful()) {
            source.trySetResult(task.getResult());
        } else if (task.getException() != null) {
            source.trySetException(task.getException());
        }
        return null;
    }

    /**
     * trySetResult and trySetException do nothing once the source is complete, so whichever task
     * settles first decides the result and the other's outcome is dropped.
     */
    public static <T> Task<T> firstOf(Executor executor, Task<T> task1, Task<T> task2) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        OnCompleteListener<T> completeListener = t -> propagateCompletion(source,t);
        task1.continueWith(executor, completeListener);
        task2.continueWith(executor, completeListener);
        return source.getTask();
    }

    /**
     * Same race as firstOf, but the continuations are registered without an executor.
     */
    @SuppressLint("TaskMainThread")
    public static <T> Task<T> firstOfMainThread(Task<T> task1, Task<T> task2) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        OnCompleteListener<T> completeListener = t -> propagateResult(source,t);
        task1.continueWith(completeListener);
        task2.continueWith(completeListener);
        return source.getTask();
    }

}
