package app.route;

/**
 * an index entry for a downloadable map file, with the file size as the index shows it, e.g.
 * "290 MB"
 */
public class Bookmark extends Link {

    public final String size;

    public Bookmark(String title, String url, String size) {
        super(title, url);
        this.size = size;
    }

    public String getSize() {
        return size;
    }
}
