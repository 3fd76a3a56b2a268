package grid;

/**
 * told that a tile was dragged from one place of the grid to another
 */
public interface RearrangeListener {

	void onRearrange(int oldIndex, int newIndex);
}
