/*
 * Part of the host (Robolectric): runs the app's AsyncTasks on one thread of its own, so that the
 * start and the tests can wait until they and what they post to the main thread have finished.
 */
package jp.synevia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class HostTasks {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final AtomicInteger submitted = new AtomicInteger();

    /** To be called before the app starts a task (Robolectric forgets it after each run). */
    public static void install() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            submitted.incrementAndGet();
            executor.execute(command);
        });
    }

    /** Waits until no task is left, running what they post to the main thread. */
    public static void finish() throws Exception {
        int before;
        do {
            before = submitted.get();
            executor.submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
        } while (submitted.get() != before);
    }
}
