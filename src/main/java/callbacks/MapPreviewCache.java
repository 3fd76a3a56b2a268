package callbacks;

/**
 * stores what the session list computed for a session: its map image and its ascent
 */
public interface MapPreviewCache {

    void updatePreviewUrl(int sessionId, String url);

    void updateElevation(int sessionId, int ascent);
}
