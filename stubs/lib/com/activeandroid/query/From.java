// Stand-in for ActiveAndroid's From: the FROM/WHERE part of a Select or Delete. WHERE texts are used
// as given and joined with AND; their "?" arguments are bound as SQL parameters. Rows come back in
// insertion (Id) order.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From<T extends Model> {
    private final Class<T> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();

    From(Class<T> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From<T> where(String clause) {
        return and(clause);
    }

    public From<T> where(String clause, Object... args) {
        for (Object arg : args) arguments.add(ActiveAndroid.toArgument(arg));
        return and(clause);
    }

    public From<T> and(String clause) {
        where.append(where.length() == 0 ? " WHERE (" : " AND (").append(clause).append(')');
        return this;
    }

    /** For a Select, the matching rows; for a Delete, deletes them and returns an empty list. */
    public List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.table(type);
        if (delete) {
            db.execSQL("DELETE FROM " + ActiveAndroid.tableName(type) + where, arguments.toArray());
            // Empty list here; ActiveAndroid's execute returns null for a Delete.
            return Collections.emptyList();
        }
        return query(db, "");
    }

    public T executeSingle() {
        List<T> rows = query(ActiveAndroid.table(type), " LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        Cursor cursor = ActiveAndroid.table(type).rawQuery("SELECT 1 FROM "
                + ActiveAndroid.tableName(type) + where + " LIMIT 1", stringArguments());
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private List<T> query(SQLiteDatabase db, String limit) {
        // Always ordered by Id; ActiveAndroid adds ORDER BY only after orderBy.
        Cursor cursor = db.rawQuery("SELECT * FROM " + ActiveAndroid.tableName(type) + where
                + " ORDER BY \"Id\"" + limit, stringArguments());
        try {
            List<T> rows = new ArrayList<>();
            while (cursor.moveToNext()) rows.add(ActiveAndroid.load(type, cursor));
            return rows;
        } finally {
            cursor.close();
        }
    }

    private String[] stringArguments() {
        String[] args = new String[arguments.size()];
        for (int i = 0; i < args.length; i++) args[i] = String.valueOf(arguments.get(i));
        return args;
    }
}
