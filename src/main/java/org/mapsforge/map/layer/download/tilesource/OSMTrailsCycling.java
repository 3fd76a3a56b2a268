/*
 * Tile source for the cycle map: tiles are fetched over HTTPS from one of three host names as
 * /cyclosm/zoom/x/y.png, for zoom levels 0 to 18, with at most four requests at once.
 */
package org.mapsforge.map.layer.download.tilesource;

import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.Tile;

/**
 * the online cycle map: OpenStreetMap with cycle routes and trails
 */
public class OSMTrailsCycling extends AbstractTileSource {

	public static final OSMTrailsCycling INSTANCE = new OSMTrailsCycling(new String[] {
			"a.tile-cyclosm.openstreetmap.fr", "b.tile-cyclosm.openstreetmap.fr", "c.tile-cyclosm.openstreetmap.fr" }, 443);

	public OSMTrailsCycling(String[] hostNames, int port) {
		super(hostNames, port);
		// overrides the lifetime the base class gives downloaded tiles.
		defaultTimeToLive = 8279000;
	}

	@Override
	public int getParallelRequestsLimit() {
		return 4;
	}

	@Override
	public URL getTileUrl(Tile tile) throws MalformedURLException {
		return new URL("https", getHostName(), port, "/cyclosm/" + tile.zoomLevel + '/' + tile.tileX + '/' + tile.tileY + ".png");
	}

	@Override
	public byte getZoomLevelMax() {
		return 18;
	}

	@Override
	public byte getZoomLevelMin() {
		return 0;
	}

	@Override
	public boolean hasAlpha() {
		// the tiles are treated as opaque.
		return false;
	}
}
