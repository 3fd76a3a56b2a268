package callbacks;

/**
 * follows a {@link de.obretra.bikecomputer.tasks.db.DatabaseTask}
 */
public interface DatabaseTaskListener {

    void onStart();

    void onFinish();
}
