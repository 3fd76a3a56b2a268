package app.listener;

/**
 * called with the index of the waypoint the user pressed long
 */
public interface LongPressListener {

    void onLongPress(int index);
}
