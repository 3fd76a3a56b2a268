package de.obretra.bikecomputer;

import android.content.Context;
import android.preference.PreferenceManager;

import java.nio.file.Files;

import localserver.LocalServer;

/**
 * starts the local replacement of the outside servers and points the app at it
 */
public final class Servers {

    public static LocalServer start(Context context) throws Exception {
        LocalServer server = new LocalServer(Files.createTempDirectory("server").toFile());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREFS_SERVER_BASE", server.baseUrl()).apply();
        return server;
    }
}
