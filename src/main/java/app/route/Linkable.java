package app.route;

/**
 * an entry of the map index: a title and the address it leads to
 */
public interface Linkable {

    String getTitle();

    String getUrl();
}
