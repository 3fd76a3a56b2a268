/*
 * A bindable compiled statement, run as an insert or an update/delete.
 */
package app.sqlite;

public interface Statement extends StatementBinder {
    long executeInsert();
    int executeUpdateDelete();
}
