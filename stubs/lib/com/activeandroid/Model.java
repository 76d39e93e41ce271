// Stand-in for ActiveAndroid's Model: a small ORM base class. Each subclass is one table (its
// @Column fields plus an "Id" INTEGER PRIMARY KEY AUTOINCREMENT); save() inserts or updates the row.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.util.List;

public abstract class Model {
    /** Transient, so Gson (which builds and writes these objects as JSON) leaves it alone. */
    private transient Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Every save runs INSERT OR REPLACE, so a row with the same Id is deleted and inserted again,
     * whereas ActiveAndroid updates an existing row in place and inserts only when the id is null.
     */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.table(getClass());
        List<Field> fields = ActiveAndroid.columns(getClass());
        StringBuilder names = new StringBuilder("\"Id\"");
        StringBuilder marks = new StringBuilder("?");
        Object[] values = new Object[fields.size() + 1];
        values[0] = mId;
        try {
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                names.append(", ").append(ActiveAndroid.quote(ActiveAndroid.columnName(f)));
                marks.append(", ?");
                values[i + 1] = ActiveAndroid.toStored(f.getType(), f.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO "
                + ActiveAndroid.tableName(getClass()) + " (" + names + ") VALUES (" + marks + ")");
        try {
            for (int i = 0; i < values.length; i++) {
                Object v = values[i];
                if (v == null) statement.bindNull(i + 1);
                else if (v instanceof Double || v instanceof Float) statement.bindDouble(i + 1, ((Number) v).doubleValue());
                else if (v instanceof Number) statement.bindLong(i + 1, ((Number) v).longValue());
                else if (v instanceof byte[]) statement.bindBlob(i + 1, (byte[]) v);
                else statement.bindString(i + 1, v.toString());
            }
            mId = statement.executeInsert();
        } finally {
            statement.close();
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) return;
        ActiveAndroid.table(getClass()).delete(ActiveAndroid.tableName(getClass()), "\"Id\" = ?",
                new String[]{mId.toString()});
    }
}
