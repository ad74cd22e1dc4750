/*
 * Polls the children of a coroutine scope's Job every 20 ms, one child after another, against a
 * single shared 10-second deadline, and fails the test with an AssertionError if any child is
 * still running when the deadline passes.
 */
package com.belvovio.ddna;

import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

/** Test helper: a bounded wait for the coroutines a service launched. */
public class ServiceCoroutines {

    /** Waits (10 s at most) until the coroutines launched in the scope's job have ended. */
    public static void await(CoroutineScope scope) throws InterruptedException {
        // Assumes the scope's context holds a Job; without one, get returns null and the loop
        // below throws.
        Job job = scope.getCoroutineContext().get(Job.Key);
        long end = System.currentTimeMillis() + 10_000;
        for (Job child : SequencesKt.asIterable(job.getChildren())) {
            while (!child.isCompleted()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("coroutine still running");
                Thread.sleep(20);
            }
        }
    }
}
