package app.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

/**
 * Handle on one SQLite database, closed through Closeable. Transactions go through
 * beginTransaction, setTransactionSuccessful and endTransaction. Queries come either as raw SQL or
 * as a Query that binds its own arguments, and one variant accepts a CancellationSignal so a long
 * query can be cancelled.
 */
public interface SqliteDatabase extends Closeable {
    /**
     * Begins a transaction.
     */
    void beginTransaction();

    /**
     * Returns a list of attached databases.
     */
    List<Pair<String, String>> getAttachedDbs();

    /**
     * Returns the path of this database.
     */
    String getPath();

    /**
     * @return true if this database is open
     */
    boolean isOpen();

    /**
     * Creates a compiled statement.
     */
    Statement compileStatement(String query);

    /**
     * Executes a query that does not return any results.
     * @param sql The SQL query to execute.
     */
    void execSQL(String sql);

    /**
     * Executes a query that does not return any results.
     * @param sql The SQL query to execute.
     * @param bindArgs Parameters to bind.
     */
    void execSQLWithArgs(String sql, Object[] bindArgs);

    /**
     * Runs the given SQL and returns a cursor over the result.
     */
    Cursor rawQuery(String query);

    /**
     * Runs the provided query.
     */
    Cursor query(Query query);

    /**
     * Runs the provided query, cancellable through the given signal.
     */
    Cursor queryWithCancel(Query query, CancellationSignal cancellationSignal);

    /**
     * Ends a transaction.
     */
    void endTransaction();

    /**
     * Marks the current transaction as successful.
     */
    void setTransactionSuccessful();

    /**
     * @return <tt>true</tt> if the calling thread is in a transaction.
     */
    boolean inTransaction();
}
