package v1;

/**
 * called with the index of the item the user chose
 */
public interface ChoiceCallback {

    void onChoice(int which);
}
