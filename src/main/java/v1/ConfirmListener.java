package v1;

/**
 * called when the user confirms a dialog
 */
public interface ConfirmListener {

    void onConfirm();
}
