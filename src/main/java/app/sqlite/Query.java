/*
 * SQL text plus a step that binds its parameters to a binder.
 */
package app.sqlite;

public interface Query {
    String getSql();
    void bind(StatementBinder binder);
}
