package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.obretra.bikecomputer.App;

import java.lang.ref.WeakReference;

import app.export.SessionDatabase;
import app.route.RideSession;

/**
 * task to load the last session from the DB and send a widget update with its values
 *
 */
public class LastTrackLoadTask extends AsyncTask<Void, Void, Void> {


    public WeakReference<Context> contextRef;

    public LastTrackLoadTask(WeakReference<Context> contextRef){
        this.contextRef = contextRef;
    }

    @Override
    public Void doInBackground(Void... params) {

        // held here, so the context can't go while the task still needs it
        final Context context = contextRef.get();
        if(context == null){
            return null;
        }

        SessionDatabase db = new SessionDatabase(context);

        if(db.openDatabase()){

            RideSession session = db.getSession(-1);

            if(session != null){


                App.sendWidgetUpdate(session.getAverageSpeed(), session.getDistance(), context);
            }

            db.close();
        }
        return null;
    }

}
