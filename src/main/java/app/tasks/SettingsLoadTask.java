/*
 * Reads the overall distance and average speed from the session database on a background thread
 * and stores them in static fields of App; nothing is reported back when it ends.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.obretra.bikecomputer.App;

import java.lang.ref.WeakReference;

import app.export.SessionDatabase;

/**
 * task to load the overall distance and the average speed from the DB into App
 *
 */
public class SettingsLoadTask extends AsyncTask<Void, Void, Void> {


    public WeakReference<Context> contextRef;

    public SettingsLoadTask(WeakReference<Context> contextRef){
        this.contextRef = contextRef;
    }

    @Override
    public Void doInBackground(Void... params) {

        if(contextRef.get() == null){
            return null;
        }

        SessionDatabase db = new SessionDatabase(contextRef.get());

        // The finally block calls close on every path once the database object exists, including
        // when opening fails.
        try{

            if(!db.openDatabase()){
                return null;
            }

            App.tripDistance = db.getOverallDistance();

            App.speed = db.getAverageSpeed();

        }finally{
            db.close();
        }
        return null;
    }

}
