// Stand-in for the LitePal ORM (org.litepal), which no registry reachable here serves.
// Own code, written from the app's callers: the static entry points the app uses, on Android's SQLite.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.litepal.crud.Tables;

/** Opens the app's database and runs queries that turn rows back into beans (see {@link Tables}). */
public class LitePal {

    /** Remembers the context whose database is used; a new context starts over with a fresh connection. */
    public static void initialize(Context context) {
        Tables.init(context);
    }

    /** Opens (creating if needed) the database and returns it. */
    public static SQLiteDatabase getDatabase() {
        return Tables.database();
    }

    /** Every row of the bean's table, in row order; empty when there is none. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return Tables.query(modelClass, null, null, null, null);
    }

    /** conditions[0] is a where clause given to SQLite as it is; the rest are its '?' arguments. */
    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    /** A where clause with its arguments and an optional order, run against one bean's table. */
    public static final class Query {
        private final String where;
        private final String[] args;
        private String order;

        Query(String[] conditions) {
            where = conditions.length > 0 ? conditions[0] : null;
            args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        }

        /** An ORDER BY clause given to SQLite as it is, e.g. "UT asc". */
        public Query order(String column) {
            order = column;
            return this;
        }

        public <T> List<T> find(Class<T> modelClass) {
            return Tables.query(modelClass, where, args, order, null);
        }

        /** The first matching row in the current order, or null. */
        public <T> T findFirst(Class<T> modelClass) {
            return first(Tables.query(modelClass, where, args, order, "1"));
        }

        /** The matching row inserted last (highest id), or null; the app calls it without an order. */
        public <T> T findLast(Class<T> modelClass) {
            return first(Tables.query(modelClass, where, args, "id desc", "1"));
        }

        private static <T> T first(List<T> rows) {
            return rows.isEmpty() ? null : rows.get(0);
        }
    }
}
