/*
 * Tests TaskUtils' helpers for waiting on and combining tasks. They run on Robolectric, so the
 * test method runs on the main looper's thread. Helper tasks are built already finished or failed
 * through TaskCompletionSource, and a shared executor runs background work and is shut down after
 * each test.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tasks.Task;
import tasks.TaskCompletionSource;

@RunWith(RobolectricTestRunner.class)
public class TaskUtilsTest {

    private final ExecutorService executor = ExecutorUtils.newExecutor("test");

    @After
    public void stop() {
        // shutdownNow interrupts any worker still sleeping, so a task left pending by one test
        // cannot leak into the next.
        executor.shutdownNow();
    }

    /**
     * A task that has already succeeded with the given result, so the code under test never has to
     * wait for it.
     */
    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    /**
     * A task that has already failed with exactly this exception, so tests can check the same
     * instance comes back out.
     */
    private static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    @Test
    public void awaitTaskReturnsTheResultOrSaysWhyNot() throws Exception {
        assertEquals("ok", TaskUtils.awaitTask(done("ok")));

        IOException cause = new IOException("offline");
        // A failed task surfaces as IllegalStateException wrapping the task's own exception, not a
        // copy.
        try {
            TaskUtils.awaitTask(failed(cause));
            fail();
        } catch (IllegalStateException e) {
            assertSame(cause, e.getCause());
        }

        long start = System.nanoTime();
        try {
            // The source is never completed, so only the timeout can end this call.
            TaskUtils.awaitTask(new TaskCompletionSource<String>().getTask());
            fail();
        } catch (TimeoutException e) {
            // on the main thread it gives up after 3 seconds
            long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            // Allows some slack on the 3 second limit: anything from 2.9 s up to just under 3.9 s
            // passes.
            assertTrue(waited >= 2900 && waited < 3900);
        }
    }

    @Test
    public void awaitTaskOffTheMainThreadWaitsForTheResult() throws Exception {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        String[] seen = new String[1];
        // Runs awaitTask on a plain thread, where it must wait past the 200 ms delay instead of
        // using the main-thread timeout.
        Thread waiter = new Thread(() -> {
            try {
                seen[0] = TaskUtils.awaitTask(source.getTask());
            } catch (Exception e) {
                // Storing the exception text makes a failure show up in the assertEquals message
                // instead of being lost inside the thread.
                seen[0] = e.toString();
            }
        });
        waiter.start();
        Thread.sleep(200);
        source.setResult("late");
        // The join is bounded so a hung waiter fails the test after 5 s instead of blocking it.
        waiter.join(5000);
        assertEquals("late", seen[0]);
    }

    @Test
    public void awaitLatchKeepsWaitingThroughAnInterruptAndRestoresIt() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // If shutdownNow interrupts the sleep, the latch is never counted down.
                return;
            }
            latch.countDown();
        });
        // With the interrupt flag already set, awaitLatch must keep waiting the 200 ms until the
        // countdown and return true.
        Thread.currentThread().interrupt();
        assertTrue(TaskUtils.awaitLatch(latch, 5, TimeUnit.SECONDS));
        // Thread.interrupted both checks that awaitLatch set the flag back and clears it, so it
        // does not leak into later tests.
        assertTrue(Thread.interrupted());

        // A latch that is never counted down makes awaitLatch return false after its 50 ms limit.
        assertFalse(TaskUtils.awaitLatch(new CountDownLatch(1), 50, TimeUnit.MILLISECONDS));
    }

    @Test
    public void callAsyncHandsOnTheCallablesTaskOrItsFailure() throws Exception {
        // callAsync passes on the result of the task the callable returns.
        Task<Integer> task = TaskUtils.callAsync(executor, () -> done(7));
        assertEquals(Integer.valueOf(7), await(task));

        IOException cause = new IOException("no disk");
        // An exception thrown by the callable becomes the task's failure, and it is the same
        // instance.
        Task<Integer> thrown = TaskUtils.callAsync(executor, () -> {
            throw cause;
        });
        await(thrown);
        assertSame(cause, thrown.getException());

        // A callable that returns a failed task passes on that task's exception unchanged.
        Task<Integer> failing = TaskUtils.callAsync(executor, () -> failed(cause));
        await(failing);
        assertSame(cause, failing.getException());
    }

    @Test
    public void firstOfTakesWhicheverTaskEndsFirst() throws Exception {
        TaskCompletionSource<String> slow = new TaskCompletionSource<>();
        TaskCompletionSource<String> fast = new TaskCompletionSource<>();
        Task<String> first = TaskUtils.firstOf(executor, slow.getTask(), fast.getTask());
        fast.setResult("fast");
        assertEquals("fast", await(first));
        slow.setResult("slow");
        // Gives the later completion time to land; the result must stay with the task that
        // finished first.
        Thread.sleep(100);
        assertEquals("fast", first.getResult());

        IOException cause = new IOException("lost");
        // The first task to end wins even when it failed, and the other task never completes.
        Task<String> firstFailed = TaskUtils.firstOf(executor, failed(cause), new TaskCompletionSource<String>().getTask());
        await(firstFailed);
        assertSame(cause, firstFailed.getException());
    }

    @Test
    public void firstOfMainThreadAnswersOnTheMainThread() {
        TaskCompletionSource<String> one = new TaskCompletionSource<>();
        TaskCompletionSource<String> two = new TaskCompletionSource<>();
        Task<String> first = TaskUtils.firstOfMainThread(one.getTask(), two.getTask());
        two.setResult("two");
        one.setResult("one");
        // Both sources are done, but the answer is only posted to the main looper, so nothing is
        // complete until the looper runs.
        assertFalse(first.isComplete());
        // Runs the paused main looper's queue, and this delivers the result of two, which ended
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("two", first.getResult());
    }

    /**
     * Polls up to 500 times 10 ms, about 5 s. A failed task gives null, so callers check
     * getException themselves.
     */
    private static <T> T await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        assertTrue(task.isComplete());
        return task.isSuccessful() ? task.getResult() : null;
    }
}
