/*
 * Keeps at most one pending delayed run per work id. schedule withdraws any Runnable already
 * queued for that id, then posts a new one that hands the spec to the processor once its next run
 * time arrives; cancel withdraws it. The id-to-Runnable map is the only shared state, and its
 * entries stay after a Runnable has run.
 */
package scheduling;

import work.Logger;
import work.WorkScheduler;

import java.util.HashMap;
import java.util.Map;

import model.WorkSpec;

public class DelayedWorkTracker {

    public static final String TAG = Logger.createTag("DelayedWorkTracker");

    public final WorkProcessor processor;
    public final WorkScheduler scheduler;

    // Runnable Bookkeeping
    public final Map<String, Runnable> pendingRunnables;

    public DelayedWorkTracker(WorkProcessor processor, WorkScheduler scheduler) {
        this.processor = processor;
        this.scheduler = scheduler;
        this.pendingRunnables = new HashMap<>();
    }

    public void schedule(final WorkSpec spec) {

        // Check if there is an existing Runnable with the same work id
        Runnable runnable = pendingRunnables.remove(spec.id);
        if (runnable != null) {
            // Withdrawing the old Runnable before posting a new one stops a rescheduled spec from
            // reaching the processor twice.
            this.scheduler.cancel(runnable);
        }

        // Create a new Runnable
        runnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().log(
                        TAG,
                        String.format("Scheduling work %s", spec.id));
                processor.schedule(spec);
            }
        };

        // Record the Runnable
        pendingRunnables.put(spec.id, runnable);

        // Schedule the Runnable
        long now = System.currentTimeMillis();
        // A next run time already in the past gives a negative delay, which is passed to the
        // scheduler unchanged.
        long delay = spec.nextRunTime() - now;
        scheduler.scheduleWithDelay(delay, runnable);
    }

    public void cancel(String workSpecId) {
        Runnable runnable = pendingRunnables.remove(workSpecId);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }
    }
}
