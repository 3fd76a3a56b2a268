package de.obretra.bikecomputer;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * puts the test map (a small piece of Berlin, made by osmosis from maps/berlin.osm) into the
 * app's folder and selects it as the offline map
 */
public final class Maps {

    public static File install(Context context, String name) throws Exception {
        File target = new File(de.obretra.bikecomputer.data.IOUtils.getAppDirectory(context), name);
        try (InputStream in = Maps.class.getResourceAsStream("/maps/berlin.map")) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    public static File select(Context context) throws Exception {
        File map = install(context, "berlin.map");
        App.savePaths(context, Collections.singleton(map.getAbsolutePath()));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREFS_MAP", "0").apply();
        return map;
    }
}
