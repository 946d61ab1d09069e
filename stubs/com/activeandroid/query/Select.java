/*
 * Stand-in for ActiveAndroid's query builder: SELECT FROM a Model's table with an optional
 * WHERE clause whose "?" take the given arguments.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class Select {
    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table);
    }

    public static final class From<T extends Model> {
        private final Class<T> table;
        private String where;
        private String[] arguments;

        From(Class<T> table) {
            this.table = table;
        }

        public From<T> where(String clause, Object... args) {
            where = clause;
            arguments = new String[args.length];
            for (int i = 0; i < args.length; i++) arguments[i] = String.valueOf(args[i]);
            return this;
        }

        /**
         * Each call builds new objects from the rows, unlike ActiveAndroid, which returns its
         * cached instance for an Id it has already loaded.
         */
        public List<T> execute() {
            return run(null);
        }

        public T executeSingle() {
            List<T> rows = run("1");
            return rows.isEmpty() ? null : rows.get(0);
        }

        public int count() {
            try (Cursor cursor = query("COUNT(*)", null)) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }

        private List<T> run(String limit) {
            List<T> rows = new ArrayList<>();
            try (Cursor cursor = query("*", limit)) {
                while (cursor.moveToNext()) rows.add(Model.fromCursor(table, cursor));
            }
            return rows;
        }

        private Cursor query(String columns, String limit) {
            return Model.database(table).query(Model.tableName(table), new String[] { columns }, where, arguments, null, null, null, limit);
        }
    }
}
