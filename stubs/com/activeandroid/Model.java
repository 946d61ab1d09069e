/*
 * Stand-in for ActiveAndroid's Model: a row of the table named by @Table, whose @Column fields
 * (String, long, int, boolean, boxed or not) are its columns beside the key "Id". The table is
 * created on first use.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Model {
    static final Set<Class<?>> createdTables = new HashSet<>();

    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Number) values.put(name, ((Number) value).longValue());
                else values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = database(getClass());
        if (mId == null) {
            mId = db.insertOrThrow(tableName(getClass()), null, values);
        } else {
            db.update(tableName(getClass()), values, "Id = ?", new String[] { mId.toString() });
        }
        return mId;
    }

    public final void delete() {
        database(getClass()).delete(tableName(getClass()), "Id = ?", new String[] { String.valueOf(mId) });
    }

    /** Used by query.Select. */
    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    public static synchronized SQLiteDatabase database(Class<? extends Model> type) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // Each table is created here on its first use in a run, and CREATE TABLE IF NOT EXISTS
        // leaves an existing table's columns as they are; ActiveAndroid instead creates every
        // table when the database file is first made.
        if (createdTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type) + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            // Only String fields become TEXT and every other field becomes INTEGER, and fromCursor
            // reads those fields back as long or int; ActiveAndroid also stores Double and Float
            // as REAL and byte arrays as BLOB.
            for (Field field : columns(type)) {
                Class<?> t = field.getType();
                boolean text = t == String.class;
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(text ? " TEXT" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            T model = type.getDeclaredConstructor().newInstance();
            ((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> t = field.getType();
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) field.set(model, null);
                } else if (t == String.class) field.set(model, cursor.getString(index));
                else if (t == Boolean.class || t == boolean.class) field.set(model, cursor.getLong(index) != 0);
                else if (t == Integer.class || t == int.class) field.set(model, cursor.getInt(index));
                else field.set(model, cursor.getLong(index));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
