package app.constraints2;

import android.content.Context;

import logging.Logger;
import constraints.ConstraintListener;
import executor.TaskExecutor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks Constraints and notify all {@link constraints.ConstraintListener}s registered with this
 * {@link ConstraintTracker} of state changes (if there are any).
 */
public abstract class ConstraintTracker<T> {

    public static final String TAG = Logger.createTag("ConstraintTracker");

    public final Context appContext;
    public final Object lock = new Object();
    public final Set<ConstraintListener<T>> listeners = new LinkedHashSet<>();
    public T state;


    public final TaskExecutor taskExecutor;

    public ConstraintTracker(Context mContext, TaskExecutor taskExecutor) {
        appContext = mContext.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    /**
     * Returns the initial state of the tracked constraint.
     *
     * @return the initial state of the tracked constraint.
     */
    public abstract T readInitialState();

    /**
     * Starts listening for state changes.
     */
    public abstract void startTracking();

    /**
     * Stops listening for state changes.
     */
    public abstract void stopTracking();

    /**
     * Subscribes a {@link constraints.ConstraintListener} to state changes. This {@link ConstraintListener} will be
     * called back with the current state right away.
     *
     * @param listener to be registered
     */
    public void addListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            if (listeners.add(listener)) {
                if (listeners.size() == 1) {
                    state = readInitialState();
                    Logger.get().debug(
                            TAG, String.format("%s: initial state = %s", getClass()
                                    .getSimpleName(), state));
                    startTracking();
                }
                listener.onConstraintChanged(state);
            }
        }
    }

    /**
     * Removes a {@link ConstraintListener} from this tracker and stops tracking
     * once no listener is left.
     *
     * @param listener to be unregistered
     */
    public void removeListener(final ConstraintListener<T> listener) {
        synchronized (lock) {
            if (listeners.remove(listener) && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    /**
     * Assigns a state and notifies all the listeners.
     *
     * @param state to be set
     */
    public void setState(final T state) {
        synchronized (lock) {
            if (this.state == state || (this.state != null && this.state.equals(state))) {
                return;
            }
            this.state = state;

            final List<ConstraintListener<T>> listenersCopy = new ArrayList<>(listeners);
            taskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    for (ConstraintListener<T> listener : listenersCopy) {
                        listener.onConstraintChanged(ConstraintTracker.this.state);
                    }
                }
            });
        }
    }
}
