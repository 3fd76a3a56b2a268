package v1;

/**
 * called when the user agrees to overwrite the database
 */
public interface OverwriteConfirmListener {

    void onConfirm();
}
