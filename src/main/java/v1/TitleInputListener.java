package v1;

/**
 * called with the entered title, null when the dialog allows none and none was entered
 */
public interface TitleInputListener {

    void onTitleEntered(String title);
}
