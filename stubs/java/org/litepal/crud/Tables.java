// Stand-in for the LitePal ORM (org.litepal), which no registry reachable here serves.
// Own code, written from the app's callers: maps the beans to tables of one Android SQLite database.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.litepal.annotation.Column;

/**
 * A table per bean class (its lower-case simple name), created from its fields on first use, with
 * {@code id integer primary key autoincrement}. Stored fields: String (text), int/long/boolean
 * (integer), float/double (real), Date (integer, epoch ms), and a field whose type is a bean that
 * has a List of this bean (e.g. {@code Device device} in DeviceData), kept as {@code <name>_id} with
 * that bean's id. Not stored: id itself, static/transient fields, List fields and other bean-typed
 * fields (caches such as Device.currentDeviceData). Rows are loaded through the no-arg constructor
 * and field reflection; bean-typed fields stay null. Every call holds the lock of this class, since
 * the alarm service writes from its own thread.
 */
public final class Tables {
    private static final String DB_NAME = "devicemanagement.db";
    private static final Map<Class<?>, String> TYPES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<>();
    private static final Set<Class<?>> created = new HashSet<>();
    private static Context context;
    private static SQLiteDatabase db;

    static {
        for (Class<?> t : new Class<?>[]{int.class, Integer.class, long.class, Long.class,
                boolean.class, Boolean.class, Date.class}) {
            TYPES.put(t, "integer");
        }
        for (Class<?> t : new Class<?>[]{float.class, Float.class, double.class, Double.class}) {
            TYPES.put(t, "real");
        }
        TYPES.put(String.class, "text");
    }

    private Tables() {
    }

    public static synchronized void init(Context ctx) {
        if (db != null) {
            db.close();
        }
        db = null;
        created.clear();
        context = ctx;
    }

    public static synchronized SQLiteDatabase database() {
        if (db == null) {
            db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        }
        return db;
    }

    /** Beans of the rows matching where/args, in the given order, at most limit; each clause as given. */
    public static synchronized <T> List<T> query(Class<T> type, String where, String[] args, String order, String limit) {
        List<T> rows = new ArrayList<>();
        try (Cursor c = table(type).query(name(type), null, where, args, null, null, order, limit)) {
            while (c.moveToNext()) {
                T bean = newInstance(type);
                long id = c.getLong(c.getColumnIndexOrThrow("id"));
                field(type, "id").set(bean, id);
                ((LitePalSupport) bean).baseObjId = id;
                for (Field f : columns(type)) {
                    int i = isBean(f.getType()) ? -1 : c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(bean, read(c, i, f.getType()));
                    }
                }
                rows.add(bean);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    static synchronized boolean insert(LitePalSupport bean) {
        try {
            Class<?> type = bean.getClass();
            long id = table(type).insertOrThrow(name(type), "id", values(bean, null));
            field(type, "id").set(bean, id);
            bean.baseObjId = id;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static synchronized int update(LitePalSupport bean, long id) {
        Class<?> type = bean.getClass();
        try {
            ContentValues values = values(bean, newInstance(type));
            return values.size() == 0 ? 0
                    : table(type).update(name(type), values, "id=?", new String[]{String.valueOf(id)});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the bean's row and, for each List field of it, the rows whose key column points at it. */
    static synchronized int delete(LitePalSupport bean) {
        Class<?> type = bean.getClass();
        String[] args = {String.valueOf(bean.baseObjId)};
        int rows = table(type).delete(name(type), "id=?", args);
        for (Class<?> child : listed(type)) {
            for (Field f : columns(child)) {
                if (f.getType() == type) {
                    rows += table(child).delete(name(child), column(f) + "=?", args);
                }
            }
        }
        bean.baseObjId = 0;
        return rows;
    }

    /** The database, with the bean's table created if this is its first use. */
    private static SQLiteDatabase table(Class<?> type) {
        SQLiteDatabase d = database();
        if (!created.contains(type)) {
            StringBuilder sql = new StringBuilder("create table if not exists ").append(name(type))
                    .append(" (id integer primary key autoincrement");
            for (Field f : columns(type)) {
                Column col = f.getAnnotation(Column.class);
                sql.append(", \"").append(column(f)).append("\" ")
                        .append(isBean(f.getType()) ? "integer" : TYPES.get(f.getType()));
                if (col != null && col.unique()) {
                    sql.append(" unique");
                }
                if (col != null && !col.defaultValue().isEmpty()) {
                    sql.append(" default '").append(col.defaultValue().replace("'", "''")).append('\'');
                }
            }
            d.execSQL(sql.append(')').toString());
            created.add(type);
        }
        return d;
    }

    /** Non-null stored fields of bean, skipping those equal to the same field of fresh (if given). */
    private static ContentValues values(Object bean, Object fresh) throws ReflectiveOperationException {
        ContentValues values = new ContentValues();
        for (Field f : columns(bean.getClass())) {
            Object v = f.get(bean);
            if (v != null && isBean(f.getType())) {
                v = field(f.getType(), "id").get(v);
            }
            if (v == null || fresh != null && v.equals(f.get(fresh))) {
                continue;
            }
            String key = column(f);
            if (v instanceof String) {
                values.put(key, (String) v);
            } else if (v instanceof Boolean) {
                values.put(key, (Boolean) v ? 1 : 0);
            } else if (v instanceof Date) {
                values.put(key, ((Date) v).getTime());
            } else if (v instanceof Float || v instanceof Double) {
                values.put(key, ((Number) v).doubleValue());
            } else {
                values.put(key, ((Number) v).longValue());
            }
        }
        return values;
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == String.class) {
            return c.getString(i);
        } else if (t == int.class || t == Integer.class) {
            return c.getInt(i);
        } else if (t == long.class || t == Long.class) {
            return c.getLong(i);
        } else if (t == boolean.class || t == Boolean.class) {
            return c.getInt(i) != 0;
        } else if (t == float.class || t == Float.class) {
            return c.getFloat(i);
        } else if (t == double.class || t == Double.class) {
            return c.getDouble(i);
        }
        return new Date(c.getLong(i));
    }

    /** Stored fields of the type (see the class comment), id excluded. */
    private static List<Field> columns(Class<?> type) {
        List<Field> list = COLUMNS.get(type);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> k = type; k != LitePalSupport.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().equals("id")) {
                        continue;
                    }
                    if (isBean(f.getType()) ? listed(f.getType()).contains(type) : TYPES.containsKey(f.getType())) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            COLUMNS.put(type, list);
        }
        return list;
    }

    /** Bean classes X of the type's List<X> fields. */
    private static List<Class<?>> listed(Class<?> type) {
        List<Class<?>> list = new ArrayList<>();
        for (Class<?> k = type; k != LitePalSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                Type g = f.getGenericType();
                if (List.class.isAssignableFrom(f.getType()) && g instanceof ParameterizedType) {
                    Type x = ((ParameterizedType) g).getActualTypeArguments()[0];
                    if (x instanceof Class && isBean((Class<?>) x)) {
                        list.add((Class<?>) x);
                    }
                }
            }
        }
        return list;
    }

    private static boolean isBean(Class<?> t) {
        return LitePalSupport.class.isAssignableFrom(t);
    }

    private static String name(Class<?> type) {
        return type.getSimpleName().toLowerCase(java.util.Locale.ROOT);
    }

    private static String column(Field f) {
        return isBean(f.getType()) ? f.getName() + "_id" : f.getName();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> k = type; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static <T> T newInstance(Class<T> type) throws ReflectiveOperationException {
        Constructor<T> k = type.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }
}
