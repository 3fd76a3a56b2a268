/*
 * Pairs SQL text with an optional argument array and binds each argument by its Java type onto a
 * StatementBinder. The static helpers can also be used on their own for any binder.
 */
package app.sqlite;

public final class SimpleQuery  implements Query {
    public final Object[] bindArgs;
    public final String sql;

    public SimpleQuery(String sql) {
        this(sql, null);
    }
    /**
     * bindArgs may be null, which means the statement has no parameters to bind.
     */
    public SimpleQuery(String sql, Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    @Override
    public void bind(StatementBinder binder) {
        bindArguments(binder, bindArgs);
    }

    @Override
    public String getSql() {
        return sql;
    }

    public static void bindArguments(StatementBinder binder, Object[] bindArgs) {
        // With no arguments nothing is bound and no error is raised.
        if (bindArgs == null) {
            return;
        }
        // bind indexes start at 1
        int index = 0;
        // The index is raised before each bind, so {"a", 5} binds "a" at 1 and 5 at 2.
        for (Object arg : bindArgs) {
            index++;
            bindArgument(binder, index, arg);
        }
    }

    /**
     * Float and Double bind as double; Long, Integer, Short and Byte bind as long; Boolean binds
     * as the long 1 or 0.
     */
    public static void bindArgument(StatementBinder binder, int index, Object arg) {
        if (arg == null) {
            binder.bindNull(index);
        }
        else if (arg instanceof byte[]) {
            binder.bindBlob(index, (byte[]) arg);
        }
        else if (arg instanceof Float) {
            // The Float is widened to double before binding.
            binder.bindDouble(index, (Float) arg);
        }
        else if (arg instanceof Double) {
            binder.bindDouble(index, (Double) arg);
        }
        else if (arg instanceof Long) {
            binder.bindLong(index, (Long) arg);
        }
        else if (arg instanceof Integer) {
            binder.bindLong(index, (Integer) arg);
        }
        else if (arg instanceof Short) {
            binder.bindLong(index, (Short) arg);
        }
        else if (arg instanceof Byte) {
            binder.bindLong(index, (Byte) arg);
        }
        else if (arg instanceof String) {
            binder.bindString(index, (String) arg);
        }
        else if (arg instanceof Boolean) {
            Boolean b = (Boolean) arg;
            // true binds as 1 and false binds as 0.
            binder.bindLong(index, b ? 1 : 0);
        }
        else {
            // Any other type, for example a Character, throws instead of being bound.
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index +
                    " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }
}
