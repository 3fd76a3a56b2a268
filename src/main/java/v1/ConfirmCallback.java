package v1;

/**
 * answer of a dialog with a confirm and a cancel button
 */
public interface ConfirmCallback {

    void onConfirm();

    void onCancel();
}
