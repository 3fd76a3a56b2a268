/*
 * Runs location tracking as a foreground service. onCreate posts the ongoing notification under id
 * 111 and registers one ControlReceiver for six broadcast actions. Each onStartCommand builds a
 * new RideTracker and a location provider that feeds it, or, in simulation, a
 * LocationServiceDebugger that replays points. The receiver then drives the service from outside:
 * it switches the tracker's buffering, answers altitude and GPS-state requests, and calls
 * stopTracking on a stop request or when the battery level drops to 1 or below. stopTracking shuts
 * down the provider and debugger, broadcasts STOP_SESSION and stops the service, and onDestroy
 * then unregisters the receiver and clears the notification.
 */
package de.obretra.bikecomputer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.Tracking;

import location.DefaultLocationProvider;
import location.HuaweiLocationProvider;
import location.LocationProvider;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import app.route.RideSession;
import app.tasks.LastTrackLoadTask;
import app.tasks.SettingsLoadTask;
import tracking.RideTracker;

public class LocationService extends Service {

    /**
     * Read from the PARAM_SIMULATE extra on each start; when true the real provider is never
     * started and the debugger supplies fixes instead.
     */
    public boolean simulate = false;

    /**
     * Replaced by a new tracker on every onStartCommand, so any holder of an older reference keeps
     * a tracker that no longer receives fixes.
     */
    public RideTracker session;

    public LocationProvider locationProvider;

    /**
     * Created lazily by getTimer and used only to schedule autoStopTask.
     */
    public Timer timer;

    public ControlReceiver receiver;

    public LocationServiceDebugger debugger;

    /**
     * Builds the tracking notification, posts it under id 111 and returns it. Id 111 is the same
     * id that startForeground and onDestroy use, so each call replaces the visible service
     * notification. Any exception is logged, and the result is then null if it happened before
     * build().
     */
    public final Notification createNotification(String text, boolean ongoing) {

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        Notification notification = null;

        try {


            NotificationCompat.Builder builder;

            final int smallIcon;

            // API 21 and later get the white small icon, the older icon is used below that.
            if (Build.VERSION.SDK_INT >= 21) {
                smallIcon = R.drawable.not_icon_small_white;
            }else{
                smallIcon = R.drawable.not_icon_small;
            }

            String id = "de.obretra.bikecomputer.notificationChannel";

            // Notification channels exist only from Android O on, and a builder with a channel id
            // posts nothing there unless the channel has been created.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                NotificationChannel notificationChannel = new NotificationChannel(id, "BikeComputer NotificationChannel", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager notificationManagerO = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                if (notificationManagerO != null) {

                    notificationManagerO.createNotificationChannel(notificationChannel);

                }

            }

            builder = new NotificationCompat.Builder(this, id)
                    .setContentTitle("BikeComputer")
                    .setOngoing(ongoing)
                    .setContentText(text)
                    .setSmallIcon(smallIcon);

            Intent targetIntent = new Intent(this, Tracking.class);

            // Tapping the notification opens Tracking with its declared parent activities on the
            // back stack.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            stackBuilder.addParentStack(Tracking.class);

            stackBuilder.addNextIntent(targetIntent);

            int flags;

            // FLAG_IMMUTABLE is only passed from API 23 (M) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            } else {

                flags = PendingIntent.FLAG_UPDATE_CURRENT;

            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and updates the same
            // PendingIntent.
            PendingIntent pi = stackBuilder.getPendingIntent(0, flags);

            builder.setContentIntent(pi);

            notification = builder.build();

            // contentView can be null for notifications built this way, so the large icon is set
            // only when a content view exists.
            if(notification.contentView != null){

                notification.contentView.setImageViewResource(android.R.id.icon, R.drawable.not_icon_large);

            }

            notificationManager.notify(111, notification);

        }catch (Exception e){

            Log.e("LocationService", "error using NotificationCompat", e);

        }

        return notification;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is used only through start requests
        // and broadcasts.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // startForeground runs first in onCreate so that the service is in the foreground before
        // any start command is handled.
        startForeground(111, createNotification(getResources().getString(R.string.notification_started), true));

        // A single receiver instance serves every action below, so the one unregisterReceiver call
        // in onDestroy removes all six registrations.
        receiver = new ControlReceiver();

        registerReceiver(
                receiver,
                new IntentFilter("de.obretra.bikecomputer.READY_TO_STOP_SESSION"),
                RECEIVER_NOT_EXPORTED
        );

        registerReceiver(
                receiver,
                new IntentFilter("de.roeehler.bikecomputer.DATABASE_ACTIVITY_START"),
                RECEIVER_NOT_EXPORTED
        );

        registerReceiver(
                receiver,
                new IntentFilter("de.roeehler.bikecomputer.DATABASE_ACTIVITY_STOP"),
                RECEIVER_NOT_EXPORTED
        );

        registerReceiver(
                receiver,
                new IntentFilter("de.obretra.bikecomputer.REQUEST_GPS_STATE"),
                RECEIVER_NOT_EXPORTED
        );

        registerReceiver(
                receiver,
                new IntentFilter("net.example.bikecomputer.pro.REQUEST_ELEV"),
                RECEIVER_NOT_EXPORTED
        );

        // BATTERY_CHANGED is a sticky broadcast, so onReceive also gets the current battery state
        // right after registration.
        registerReceiver(
                receiver,
                new IntentFilter("android.intent.action.BATTERY_CHANGED"),
                RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    public void onDestroy() {
        // Order matters: stopForeground(true) removes the foreground notification, a "stopped"
        // notification is then posted under the same id 111, and it is cancelled one second later.
        super.onDestroy();
        if(receiver != null){
            unregisterReceiver(receiver);
        }
        // if the process which is managed by the notification ends, we want the notification to end as well, so we need to call stopForeground view
        stopForeground(true);
        // and say that we are finished
        createNotification(getResources().getString(R.string.notification_stop), true);

        // remove notification with the same ID
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManagerCompat.from(LocationService.this).cancel(111);
            }
        }, 1000);

    }

    /**
     * called when the sercice is started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // a new Tracker object is created every time the Service is started again

        session = new RideTracker(this);

        // startId counts start requests for this service instance, so only the second start
        // restores the stored session into the new tracker; the first start and any third or later
        // start begin empty.
        if(startId == 2){

            RideSession restored = session.restoreSession();

            session.setSession(restored);

        }

        // check if simulation mode

        if(intent != null){

            simulate = intent.getBooleanExtra("PARAM_SIMULATE", false);

            if (simulate) {

                debugger = new LocationServiceDebugger(this);

                debugger.selectTrack(LocationServiceDebugger.SimulationMode.DEFAULT);

                // Playback begins 1000 ms later; the debugger then feeds the tracker through
                // getSession().
                debugger.getHandler().postDelayed(debugger.getPlaybackTask(), 1000);

            }
        }

        // reset last location

        App.setLastLocation(null);

        // a provider of an earlier start stops listening before the new one takes over

        if (locationProvider != null) {

            locationProvider.stop();

        }

        // depending on the manufacturer of the device, choose the corresponding provider

        if("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {

            locationProvider = new HuaweiLocationProvider(getBaseContext(), session);

        }else{

            locationProvider = new DefaultLocationProvider(getBaseContext(), session);

        }

        // only request system for GPS fix if not in simulation

        if(!simulate) {

            locationProvider.start();

        }else{

            // With no real provider running, the tracker's elevation provider is switched on
            // directly so that simulated rides still get altitude.
            if(session.getElevationProvider() != null){

                session.getElevationProvider().setEnabled(true);

            }
        }

       // START_STICKY asks the system to recreate the service after its process is killed,
       // possibly with a null intent.
       return START_STICKY;

    }

    /**
     * stop the key parts of the service
     */
    public final void stopTracking(){

            // Shutdown order: stop fix delivery, pass null to the tracker, reload the last track
            // and settings, reset the App flags, stop playback, broadcast STOP_SESSION, and
            // finally stopSelf, which leads to onDestroy.
            if (locationProvider != null) {

                locationProvider.stop();

            }

            if (session != null) {

                session.saveLocation(null);

            }

            // the widget and the overall totals show the finished ride
            new LastTrackLoadTask(new WeakReference<Context>(getApplicationContext())).execute();
            new SettingsLoadTask(new WeakReference<Context>(getApplicationContext())).execute();

            App.setActive(false);

            App.nightMode = false;

            App.gpsFixed = true;

            if (debugger != null) {

                debugger.cancel();

                debugger = null;

            }

            sendBroadcast(new Intent("de.obretra.bikecomputer.STOP_SESSION"));

            stopSelf();

    }



    /**
     * Runs on the Timer thread 60 s after a DATABASE_ACTIVITY_START and switches buffering off if
     * it is still on. A TimerTask can be scheduled only once, so later schedule calls throw
     * IllegalStateException.
     */
    public TimerTask autoStopTask = new TimerTask() {

        @Override
        public void run() {

            if(session != null && session.getBuffering()){

                session.setBuffering(false);

            }
        }
    };

    /**
     * The timer is created on first use; its one task is autoStopTask.
     */
    public Timer getTimer() {

        if(timer == null)
            timer = new Timer();

        return timer;
    }



    public class ControlReceiver extends BroadcastReceiver{


        @Override
        public void onReceive(Context context, Intent intent) {

           // Dispatches on the action string; every registered action is handled here and any
           // other action is ignored.
           if(intent.getAction().equals("de.obretra.bikecomputer.READY_TO_STOP_SESSION")){

                stopTracking();

           }else if(intent.getAction().equals("de.roeehler.bikecomputer.DATABASE_ACTIVITY_START")){

               // Buffering is switched on right away, and the timer switches it off after 60000 ms
               // unless DATABASE_ACTIVITY_STOP does so first.
               if(session != null){

                   session.setBuffering(true);

               }

                // set a timer to automatically store the points in memory buffer to db if the main activity does not start up within a given timespan

                try {

                    getTimer().schedule(autoStopTask, 60000);

                }catch (IllegalStateException e){

                    Log.e("LocationService", "error", e);
                }

            }else if(intent.getAction().equals("net.example.bikecomputer.pro.REQUEST_ELEV")){

                // The reply carries 0 when there is no tracker or no elevation provider.
                double elev = 0;

                if(session != null && session.getElevationProvider() != null){

                    elev = session.getElevationProvider().getAltitude();

                }

                Intent request = new Intent("de.roeehler.bikecomputer.pro.ELEV_RESPONSE");

                request.putExtra("ALTITUDE", elev);

                sendBroadcast(request);

            }else if(intent.getAction().equals("de.obretra.bikecomputer.REQUEST_GPS_STATE")){


                if(locationProvider != null){

                    locationProvider.reportGpsState();

                }

            }else if(intent.getAction().equals("de.roeehler.bikecomputer.DATABASE_ACTIVITY_STOP")){

                if(session != null){

                    session.setBuffering(false);

                }

            } else if(intent.getAction().equals("android.intent.action.BATTERY_CHANGED")){

                // The level defaults to 0 when the extra is missing, which also triggers
                // stopTracking. For example, a level of 1 stops the ride and a level of 2 does
                // not.
                int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                if(batteryLevel <= 1){

                    stopTracking();

                }

            }
        }
    }

    public RideTracker getSession(){

        return session;
    }
}
