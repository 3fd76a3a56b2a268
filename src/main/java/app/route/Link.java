package app.route;

/**
 * an index entry that leads to another index page
 */
public class Link implements Linkable {

    public final String title;
    public final String url;

    public Link(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
