// Stand-in for ActiveAndroid's ActiveAndroid class: holds the one shared database (named by the
// manifest meta-data AA_DB_NAME / AA_DB_VERSION), the serializers listed in AA_SERIALIZERS, the
// table layout read from @Table/@Column, and the transaction calls.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
    private static volatile SQLiteOpenHelper helper;
    private static final Map<Class<?>, TypeSerializer> serializers = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> columns = new ConcurrentHashMap<>();
    private static final Set<Class<?>> createdTables =
            Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

    private ActiveAndroid() {
    }

    /** Opens the database named in the manifest meta-data and registers its serializers. */
    public static synchronized void initialize(Context context) {
        // Calling initialize again closes the open database and starts over, whereas
        // ActiveAndroid's own initialize returns early once it has run.
        if (helper != null) {
            helper.close();
        }
        createdTables.clear();
        serializers.clear();
        Bundle meta = null;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: defaults below
        }
        if (meta == null) meta = new Bundle();
        String name = metaData(meta, "AA_DB_NAME", "Application.db");
        int version = Integer.parseInt(metaData(meta, "AA_DB_VERSION", "1"));
        // Only the serializers listed in AA_SERIALIZERS are registered, whereas ActiveAndroid also
        // registers its built-in ones, such as those for Calendar and java.util.Date.
        for (String className : metaData(meta, "AA_SERIALIZERS", "").split(",")) {
            if (className.trim().isEmpty()) continue;
            try {
                TypeSerializer s = (TypeSerializer) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                serializers.put(s.getDeserializedType(), s);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load serializer " + className, e);
            }
        }
        helper = new SQLiteOpenHelper(context.getApplicationContext(), name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created on first use of each model class
            }

            // The onUpgrade here is empty, so a higher AA_DB_VERSION changes nothing, whereas
            // ActiveAndroid runs its migration scripts for the new version.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.getWritableDatabase();
    }

    /** A meta-data value as text (android:value may give an Integer or a String). */
    @SuppressWarnings("deprecation")
    private static String metaData(Bundle meta, String key, String defaultValue) {
        Object value = meta.get(key);
        return value == null ? defaultValue : String.valueOf(value).trim();
    }

    public static SQLiteDatabase getDatabase() {
        SQLiteOpenHelper h = helper;
        if (h == null) throw new IllegalStateException("ActiveAndroid is not initialized");
        return h.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    // ---- used by Model and the query classes ----

    public static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return quote(table != null ? table.name() : type.getSimpleName());
    }

    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    /** The stored @Column fields of a model class and its superclasses, of types the store holds. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = columns.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Column.class) && !Modifier.isStatic(f.getModifiers())
                            && sqlType(f.getType()) != null) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            columns.put(type, fields);
        }
        return fields;
    }

    private static String sqlType(Class<?> t) {
        TypeSerializer s = serializers.get(t);
        if (s != null) return sqlType(s.getSerializedType());
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || t == short.class || t == Short.class
                || Model.class.isAssignableFrom(t)) return "INTEGER";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        if (t == String.class) return "TEXT";
        if (t == byte[].class) return "BLOB";
        return null;
    }

    /** Creates the model's table if it does not exist yet; returns the database. */
    public static SQLiteDatabase table(Class<?> type) {
        SQLiteDatabase db = getDatabase();
        if (!createdTables.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                    .append(" (\"Id\" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                sql.append(", ").append(quote(columnName(f))).append(' ').append(sqlType(f.getType()));
            }
            db.execSQL(sql.append(')').toString());
            // Inside a transaction the creation may still be rolled back, so check again next time.
            if (!db.inTransaction()) createdTables.add(type);
        }
        return db;
    }

    /** A field value as it is stored: serialized, a referenced model's id, booleans as 0/1. */
    static Object toStored(Class<?> type, Object value) {
        TypeSerializer s = serializers.get(type);
        if (s != null) value = s.serialize(value);
        return toArgument(value);
    }

    /** A query argument or stored value in a form SQLite binds. */
    public static Object toArgument(Object value) {
        if (value instanceof Model) return ((Model) value).getId();
        if (value instanceof Boolean) return (Boolean) value ? 1L : 0L;
        return value;
    }

    /** Builds a model from the current cursor row. */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
            for (Field f : columns(type)) {
                int i = cursor.getColumnIndex(columnName(f));
                if (i < 0) continue;
                Object value = read(f.getType(), cursor, i);
                if (value != null || !f.getType().isPrimitive()) f.set(model, value);
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object read(Class<?> t, Cursor c, int i) {
        TypeSerializer s = serializers.get(t);
        if (s != null) return s.deserialize(read(s.getSerializedType(), c, i));
        if (c.isNull(i)) return null;
        if (Model.class.isAssignableFrom(t)) {
            // There is no entity cache here, so each referenced model is queried anew, whereas
            // ActiveAndroid first looks the id up in its cache.
            return new Select().from((Class<? extends Model>) t).where("\"Id\" = ?", c.getLong(i))
                    .executeSingle();
        }
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == boolean.class || t == Boolean.class) return c.getLong(i) != 0;
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == byte[].class) return c.getBlob(i);
        return c.getString(i);
    }
}
