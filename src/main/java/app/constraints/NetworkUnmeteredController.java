/*
 * Blocks matching work while the network is disconnected or metered. matchesSpec selects work that
 * requires UNMETERED, and also TEMPORARILY_UNMETERED on API 30 and up. The base controller then
 * uses isStateValid on each state change to choose between the met and the not-met callback.
 */
package app.constraints;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.NetworkType;

import conditions.NetworkState;
import executor.TaskExecutor;
import model.WorkSpec;
import app.constraints2.Trackers;

/**
 * Constraint controller that determines whether the network is unmetered,
 * which is required by {@link NetworkType#UNMETERED} and, on API 30+,
 * by {@link NetworkType#TEMPORARILY_UNMETERED}.
 */
public class NetworkUnmeteredController
        extends ConstraintController<NetworkState> {

    public NetworkUnmeteredController(
            @NonNull Context context,
            @NonNull TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean matchesSpec(@NonNull WorkSpec workSpec) {
        // Below API 30, a TEMPORARILY_UNMETERED request does not match, so this controller never
        // tracks it there.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED
                || (Build.VERSION.SDK_INT >= 30
                    && workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED);
    }

    @Override
    public boolean isStateValid(@NonNull NetworkState state) {
        // Connected and unmetered gives false || false = false, which the base class reports as
        // met. No validation check is made at any API level.
        return !state.isConnected() || state.isMetered();
    }
}
