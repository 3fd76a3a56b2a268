package callbacks;

/**
 * called when a background task has finished
 */
public interface CompletionListener {

    void onComplete(boolean success);
}
