/*
 * Builds the tile cache for a map view: a memory cache, backed by a file-system cache in a
 * per-style directory when one can be used. The style name from MapsforgeUtil.getMapStyleName
 * picks the subdirectory, so each map mode and theme keeps its tiles apart. Every failure falls
 * back to the memory-only cache.
 */
package app.map2;

import android.content.Context;
import android.util.Log;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.App.MapMode;

import java.io.File;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;

import app.map.AppUtils;

public class TileCacheFactory {

	public static TileCache createTileCache(final Context ctx,MapView mapView) {

		// The stored preference is an index into MapMode.values().
		final int mapMode = App.getMapModePreference(ctx);
		final MapMode mode = MapMode.values()[mapMode];
		
		return createTileCacheForStyle(ctx,mapView,MapsforgeUtil.getMapStyleName(ctx,mode));

	}

	public static TileCache createTileCacheForStyle(final Context ctx, final MapView mapView, String cacheDirName) {

		// Resets the user scale to 1 before the tile size is read, so the sizes below are computed
		// for unscaled tiles.
		mapView.getModel().displayModel.setUserScaleFactor(1f);

		final int tileSize = mapView.getModel().displayModel.getTileSize();
		final float overdrawFactor = 1.2f;
		final float screenRatio = 1f;

		// The library's minimum tile count is raised by half and truncated, e.g. a minimum of 41
		// gives 61 tiles.
		int tmpCacheSizeFirstLevel = (int)(AndroidUtil.getMinimumCacheSize(ctx, tileSize, overdrawFactor, screenRatio) * 1.5f);
		InMemoryTileCache firstLevelTileCache = new InMemoryTileCache(tmpCacheSizeFirstLevel);

		TileCache tileCache;

		final String baseCacheDirectoryPath = AppUtils.getCacheDirPath(ctx);

		if (baseCacheDirectoryPath != null) {


			final File baseCacheDirectory = new File(baseCacheDirectoryPath);
			// For an offline map with the cycle theme this yields base/offline/cycle/1.0, since
			// the style name holds separators.
			final String cacheDirectoryPath = baseCacheDirectory.getAbsolutePath() + File.separator + cacheDirName;
			final File cacheDirectory = new File(cacheDirectoryPath);
			if (!cacheDirectory.exists()) {
				if (!cacheDirectory.mkdirs()) {
					Log.w("MyAndroidUtil", "cache dir does not exist and cannot create it");
					return firstLevelTileCache;
				}
			}

			// A result of zero or less means no disk cache is built and only the memory cache is
			// returned.
			int tileCacheSecondLevelSize = AndroidUtil.estimateSizeOfFileSystemCache(cacheDirectoryPath, tmpCacheSizeFirstLevel, tileSize);
			if (cacheDirectory.canWrite() && tileCacheSecondLevelSize > 0) {
				try {
					TileCache secondLevelTileCache = new FileSystemTileCache(tileCacheSecondLevelSize, cacheDirectory, AndroidGraphicFactory.INSTANCE, true);
					tileCache = new TwoLevelTileCache(firstLevelTileCache, secondLevelTileCache);
				} catch (IllegalArgumentException e) {
					// failed to initialize the secondary cache
					Log.w("MyAndroidUtil", e.getMessage());
					tileCache = firstLevelTileCache;
				}
			} else {
				Log.w("MyAndroidUtil", "cannot write in cache dir or tile cache files == 0");
				tileCache = firstLevelTileCache;
			}
		} else {
			// no cache directory available
			tileCache = firstLevelTileCache;
		}

		return tileCache;
	}
}
