/*
 * Part of the stand-in for LitePal (org.litepal, which no registry here serves): maps the model
 * classes onto SQLite tables for LitePal, FluentQuery and LitePalSupport. One table per class,
 * named after it, with one column per non-static, non-transient field of a simple type
 * (int/Integer, long/Long, boolean/Boolean, float/Float, double/Double, String, byte[]);
 * the column `id` is INTEGER PRIMARY KEY AUTOINCREMENT and fills the model's `id` field.
 * Not part of LitePal's API.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Maps model objects to table rows and back by reflection, with one SQLiteOpenHelper that open
 * builds and every later call shares, so open must run before any query, save or delete, which
 * otherwise throw IllegalStateException. A call to open closes the helper it replaces. Save and
 * delete go by the package-private baseObjId, which an insert or a read sets, so only objects
 * saved or loaded through here count as stored.
 */
public final class ModelStore {

    private static final String ID = "id";

    private static volatile SQLiteOpenHelper helper;

    private ModelStore() {
    }

    /**
     * Opens the database {@code dbName}: creates the tables of {@code classes}, or on a version
     * change creates the missing tables and adds the missing columns.
     */
    public static synchronized void open(Context context, String dbName, int version, List<Class<?>> classes) {
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(context, dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> modelClass : classes) {
                    createTable(db, modelClass);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (Class<?> modelClass : classes) {
                    upgradeTable(db, modelClass);
                }
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onUpgrade(db, oldVersion, newVersion);
            }
        };
        helper.getWritableDatabase();
    }

    /** The objects of the rows of {@code modelClass}'s table matching {@code where} (null: all). */
    public static <T> List<T> query(Class<T> modelClass, String where, String[] args) {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database().query(table(modelClass), null, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                result.add(read(modelClass, cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + modelClass.getName(), e);
        }
        return result;
    }

    /** Deletes the row {@code id} of {@code modelClass}'s table; returns the rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        return database().delete(table(modelClass), ID + " = ?", new String[]{String.valueOf(id)});
    }

    static boolean save(LitePalSupport model) {
        SQLiteDatabase db = database();
        String table = table(model.getClass());
        try {
            ContentValues values = values(model);
            if (model.baseObjId > 0) {
                return db.update(table, values, ID + " = ?", new String[]{String.valueOf(model.baseObjId)}) > 0;
            }
            long rowId = db.insertOrThrow(table, null, values);
            model.baseObjId = rowId;
            Field idField = idField(model.getClass());
            if (idField != null) {
                setId(model, idField, rowId);
            }
            return true;
        } catch (SQLException | ReflectiveOperationException e) {
            return false;
        }
    }

    static int delete(LitePalSupport model) {
        if (model.baseObjId <= 0) {
            return 0;
        }
        int rows = delete(model.getClass(), model.baseObjId);
        model.baseObjId = 0;
        return rows;
    }

    private static SQLiteDatabase database() {
        SQLiteOpenHelper current = helper;
        if (current == null) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        return current.getWritableDatabase();
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    private static void createTable(SQLiteDatabase db, Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(table(modelClass)).append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
        }
        db.execSQL(sql.append(')').toString());
    }

    private static void upgradeTable(SQLiteDatabase db, Class<?> modelClass) {
        Set<String> existing = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table(modelClass) + ")", null)) {
            int name = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(name).toLowerCase(Locale.ROOT));
            }
        }
        if (existing.isEmpty()) {
            createTable(db, modelClass);
            return;
        }
        for (Field field : columns(modelClass)) {
            if (!existing.contains(field.getName().toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE " + table(modelClass) + " ADD COLUMN "
                        + field.getName() + ' ' + sqlType(field.getType()));
            }
        }
    }

    /** The mapped fields of {@code modelClass}, without `id`. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : mappedFields(modelClass)) {
            if (!ID.equals(field.getName())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field idField(Class<?> modelClass) {
        for (Field field : mappedFields(modelClass)) {
            if (ID.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> mappedFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    private static ContentValues values(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            String name = field.getName();
            Object value = field.get(model);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Integer) {
                values.put(name, (Integer) value);
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Float) {
                values.put(name, (Float) value);
            } else if (value instanceof Double) {
                values.put(name, (Double) value);
            } else if (value instanceof String) {
                values.put(name, (String) value);
            } else {
                values.put(name, (byte[]) value);
            }
        }
        return values;
    }

    private static <T> T read(Class<T> modelClass, Cursor cursor) throws ReflectiveOperationException {
        Constructor<T> constructor = modelClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        T model = constructor.newInstance();
        for (Field field : mappedFields(modelClass)) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0 || (cursor.isNull(index) && field.getType().isPrimitive())) {
                continue;
            }
            field.set(model, cursor.isNull(index) ? null : value(cursor, index, field.getType()));
        }
        if (model instanceof LitePalSupport) {
            ((LitePalSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        }
        return model;
    }

    private static Object value(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        if (type == String.class) {
            return cursor.getString(index);
        }
        return cursor.getBlob(index);
    }

    private static void setId(Object model, Field idField, long rowId) throws IllegalAccessException {
        Class<?> type = idField.getType();
        if (type == int.class || type == Integer.class) {
            idField.set(model, (int) rowId);
        } else if (type == long.class || type == Long.class) {
            idField.set(model, rowId);
        }
    }
}
