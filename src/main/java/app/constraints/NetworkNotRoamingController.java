package app.constraints;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.NetworkType;

import conditions.NetworkState;
import executor.TaskExecutor;
import logging.Logger;
import model.WorkSpec;
import app.constraints2.Trackers;

/**
 * Constraint controller that determines whether the {@link NetworkState} is connected and not roaming.
 */
public class NetworkNotRoamingController
        extends ConstraintController<NetworkState> {
    public static final String TAG = Logger.createTag("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(
            @NonNull Context context,
            @NonNull TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean matchesSpec(@NonNull WorkSpec workSpec) {
        // Only specs requiring exactly NOT_ROAMING are tracked here.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    public boolean isStateValid(@NonNull NetworkState state) {
        // Below API 24 any connected network passes, roaming or not, and the warning is logged on
        // every check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API 24 the roaming state is not checked, only the connected
            // state is used and a warning is logged.
            Logger.get().warning(TAG, "Not-roaming network constraint is not supported before API 24, "
                    + "only checking for connected state.");
            return !state.isConnected();
        }

        // True, meaning not met, when disconnected or when connected while roaming.
        return !(state.isConnected() && state.isNotRoaming());
    }
}
