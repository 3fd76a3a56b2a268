/*
 * A closeable setter of typed, positional statement parameters; SimpleQuery binds its arguments
 * through it starting at index 1.
 */
package app.sqlite;

import java.io.Closeable;

public interface StatementBinder extends Closeable {
    void bindString(int index, String value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindBlob(int index, byte[] value);

    void bindNull(int index);
}
