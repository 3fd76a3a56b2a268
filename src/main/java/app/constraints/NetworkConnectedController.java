/*
 * Decides whether work that needs a connected network is blocked. The base controller collects
 * matching work ids through matchesSpec, and on each network state change it calls isStateValid:
 * true is reported as not met, false as met.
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
 * Constraint controller that determines whether the network is connected.
 * On API 26+ the network also has to be validated.
 */
public class NetworkConnectedController
        extends ConstraintController<NetworkState> {

    public NetworkConnectedController(
            @NonNull Context context,
            @NonNull TaskExecutor taskExecutor) {
        // The base class registers with this tracker only after updateMatches finds at least one
        // matching id.
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean matchesSpec(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    public boolean isStateValid(@NonNull NetworkState state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up, a connected but unvalidated network still blocks the work:
            // connected=true, validated=false gives !(true && false) = true, which means not met.
            return !(state.isConnected() && state.isValidated());
        } else {
            return !state.isConnected();
        }
    }
}
