package events;

/**
 * posted on the EventBus when a map screen is destroyed
 */
public class MapDestroyEvent {
}
