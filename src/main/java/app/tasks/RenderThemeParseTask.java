package app.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.rule.RenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a themefile in the background, retrieving also the categories (floating style menu) contained in the theme
 *
 */
public class RenderThemeParseTask extends AsyncTask<String, Void, RenderTheme> implements XmlRenderThemeMenuCallback {

    public final WeakReference<Activity> activityRef;
    public RenderThemeCallback callback;

    public RenderThemeParseTask(Activity activity, RenderThemeCallback callback) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.callback = callback;
    }

    @Override
    public RenderTheme doInBackground(String... params) {
        final String themePath = params[0];

        try {
            XmlRenderTheme xmlRenderTheme = new ExternalRenderTheme(new File(themePath), this);

            DisplayModel displayModel = new DisplayModel();

            return RenderThemeHandler.getRenderTheme(AndroidGraphicFactory.INSTANCE, displayModel, xmlRenderTheme);

        } catch (FileNotFoundException e) {
            Log.e("RenderThemeParseTask", "file not found", e);
        } catch (IOException | XmlPullParserException e) {
            Log.e("RenderThemeParseTask", "io exception ", e);

        }
        return null;
    }

    @Override
    public void onPostExecute(RenderTheme renderTheme) {
        super.onPostExecute(renderTheme);

        if (renderTheme == null) {
            callback.onThemeParseFailed();
        } else {

            callback.onThemeParsed();
        }

    }

    /**
     * Return a {@link Set} of the categories of the default layer.
     * <p/>
     * the visible layers of the {@link org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu}<br>
     * are passed to the callback on the UI thread
     *
     * @param xmlRenderThemeStyleMenu The dyncamically created style menu
     * @return set of categories
     */
    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu xmlRenderThemeStyleMenu) {

        final ArrayList<XmlRenderThemeStyleLayer> floatingLayers = new ArrayList<>();

        for (XmlRenderThemeStyleLayer layer : xmlRenderThemeStyleMenu.getLayers().values()) {

            if (layer.isVisible()) {
                floatingLayers.add(layer);
            }
        }

        // pass the visible layers to the callback on the UI thread

        if(activityRef.get() !=null){

            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCategoriesAvailable(floatingLayers);
                }
            });
        }


        XmlRenderThemeStyleLayer baseLayer = xmlRenderThemeStyleMenu.getLayer(xmlRenderThemeStyleMenu.getDefaultValue());

        return baseLayer.getCategories();

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        callback.onThemeParseStarted();
    }

    /**
     * callback for reporting the progress and the result of the parsing
     */
    public interface RenderThemeCallback {

        void onThemeParseStarted();

        void onThemeParseFailed();

        void onThemeParsed();

        void onCategoriesAvailable(ArrayList<XmlRenderThemeStyleLayer> styleLayers);
    }
}
