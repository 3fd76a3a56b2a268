package app.route;

/**
 * an index entry for a downloadable map file, its note is the file size as the index shows it,
 * e.g. "290 MB"
 */
public class Bookmark extends Link {

    public final String note;

    public Bookmark(String title, String url, String note) {
        super(title, url);
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
