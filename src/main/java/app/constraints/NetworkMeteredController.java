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
 * Constraint controller that determines whether the network is connected and metered.
 */
public class NetworkMeteredController
        extends ConstraintController<NetworkState> {

    public static final String TAG = Logger.createTag("NetworkMeteredCtrlr");

    public NetworkMeteredController(
            @NonNull Context context,
            @NonNull TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean matchesSpec(@NonNull WorkSpec workSpec) {
        // Only specs requiring exactly METERED are tracked here.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    public boolean isStateValid(@NonNull NetworkState state) {
        // Below API 26 any connected network passes, metered or not, and the warning is logged on
        // every check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 the metered state is not checked, only the connected
            // state is used and a warning is logged.
            Logger.get().warning(TAG, "Metered network constraint is not supported before API 26, "
                    + "only checking for connected state.");
            return !state.isConnected();
        }

        // True, meaning not met, when disconnected or when connected to an unmetered network.
        return !(state.isConnected() && state.isMetered());
    }
}
