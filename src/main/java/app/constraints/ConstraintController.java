package app.constraints;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import conditions.ConstraintStateListener;
import model.WorkSpec;
import app.constraints2.ConstraintTracker;

/**
 * Utility class to track when a constraint is met, and notify a listener as appropriate
 *
 * This class is the pair to {@link ConstraintTracker}
 *
 * @param <T> type of the state handled by this controller
 */
public abstract class ConstraintController<T> implements ConstraintStateListener<T> {

    /**
     * Receives the ids of every matching spec at once, never one id at a time.
     */
    public interface ConstraintListener {
        /**
         * Called when the constraint is met.
         *
         * @param workSpecIds the relevant {@link WorkSpec} ids that match the
         *                    constraints managed by this
         *                    {@link ConstraintController}
         */
        void onConstraintMet(@NonNull List<String> workSpecIds);

        /**
         * Called when the constraint is not met or its state is not known yet.
         *
         * @param workSpecIds the relevant {@link WorkSpec} ids that match the
         *                    constraints managed by this {@link ConstraintController}
         */
        void onConstraintNotMet(@NonNull List<String> workSpecIds);
    }

    /**
     * Set only by the constructor; updateMatches and reset add this controller to it or remove it.
     */
    public ConstraintTracker<T> tracker;
    public ConstraintListener listener;
    /**
     * Null until the tracker first reports a state; notifyListener treats null as "not met".
     */
    public T currentValue;
    /**
     * Cleared and refilled in place; listeners receive this same list object, not a copy.
     */
    public final List<String> matchingIds = new ArrayList<>();

    public ConstraintController(@NonNull ConstraintTracker<T> tracker) {
        this.tracker = tracker;
    }

    /**
     * Records the latest tracker state and reports it at once to the current listener, if any.
     */
    @Override
    public void onStateChanged(@Nullable T value) {
        currentValue = value;
        notifyListener(listener, currentValue);
    }

    /**
     * Determines if the {@link WorkSpec} provided is handled by this controller.
     *
     * @param workSpec the {@link WorkSpec} to test
     * @return {@code true} if the criteria matches
     */
    public abstract boolean matchesSpec(@NonNull WorkSpec workSpec);

    /**
     * Determines if the given state keeps the constraint from being met.
     *
     * @param value the {@link T} to use.
     * @return {@code true} if the constraint is not met.
     */
    public abstract boolean isStateValid(@NonNull T value);

    /**
     * Determines if the provided {@link String} WorkSpec {@code id} is tracked by this
     * controller while the current state does not meet the constraint.
     *
     * @param id the id to check
     * @return {@code true} if the id is tracked and the constraint is not met
     */
    public boolean isMatching(@NonNull String id) {
        // An unknown (null) state counts as not matching here, although notifyListener reports it
        // as not met.
        return currentValue != null
                && isStateValid(currentValue)
                && matchingIds.contains(id);
    }

    /**
     * Replaces the set of matching {@link WorkSpec} ids with the ids of the
     * provided workspecs that match this controller.
     *
     * @param workSpecs the workspecs to check
     */
    public void updateMatches(final @NonNull Iterable<WorkSpec> workSpecs) {
        // A full replacement: specs left out of this call stop being tracked.
        matchingIds.clear();
        for (WorkSpec workSpec: workSpecs) {
            if (matchesSpec(workSpec)) {
                matchingIds.add(workSpec.id);
            }
        }

        // Listening to the tracker only while some spec matches; an empty match set detaches this
        // controller.
        if (matchingIds.isEmpty()) {
            tracker.removeListener(this);
        } else {
            tracker.addListener(this);
        }

        // Reports the cached state, which can still be null if the tracker has not reported yet.
        notifyListener(listener, currentValue);
    }

    /**
     * Clears the matching ids and stops listening to the tracker.
     */
    public void reset() {
        // Nothing is notified here, and the tracker is left alone when there were no matches.
        if (!matchingIds.isEmpty()) {
            matchingIds.clear();
            tracker.removeListener(this);
        }
    }

    public void setListener(ConstraintListener newListener) {
        // Only a different listener is told the current state; setting the same one again is
        // silent.
        if (listener != newListener) {
            listener = newListener;
            notifyListener(listener, currentValue);
        }
    }

    /**
     * Callbacks are skipped when no spec matches or there is no listener; otherwise exactly one of
     * the two is called.
     */
    public final void notifyListener(ConstraintListener listener, T value) {
        if (matchingIds.isEmpty() || listener == null) {
            // No-op.
        } else if (value == null || isStateValid(value)) {
            listener.onConstraintNotMet(matchingIds);
        } else {
            listener.onConstraintMet(matchingIds);
        }
    }
}
