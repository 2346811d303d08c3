// Stand-in for LitePal's org.litepal.crud.DataSupport: only the members this app calls
// (saveOrUpdate, findAll), over a plain SQLite database on LitePalApplication's context.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base class of the app's models. One table per model class, named after its simple class name in
 * lower case: an id column plus a column per declared non-static String, int, long or boolean
 * field. Values always go as SQL parameters.
 */
public class DataSupport {

    private static final String DB_NAME = "litepal.db";

    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;

    /**
     * Updates the rows matching the where clause, or inserts one if none match.
     *
     * @param conditions the where clause (e.g. "mac=?") followed by its arguments; none inserts
     * @return true on success
     */
    public boolean saveOrUpdate(String... conditions) {
        synchronized (DataSupport.class) {
            try {
                SQLiteDatabase db = database(getClass());
                String table = tableName(getClass());
                ContentValues values = contentValues();
                if (conditions != null && conditions.length > 0) {
                    String[] args = new String[conditions.length - 1];
                    System.arraycopy(conditions, 1, args, 0, args.length);
                    if (db.update(table, values, conditions[0], args) > 0) {
                        return true;
                    }
                }
                return db.insert(table, null, values) != -1;
            } catch (SQLException | IllegalAccessException e) {
                return false;
            }
        }
    }

    /**
     * @return every row of the model's table as a new instance, in insertion order
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        synchronized (DataSupport.class) {
            List<T> result = new ArrayList<>();
            Cursor cursor = database(modelClass).query(tableName(modelClass), null, null, null,
                    null, null, "id");
            try {
                Constructor<T> constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                while (cursor.moveToNext()) {
                    T model = constructor.newInstance();
                    for (Field field : columnFields(modelClass)) {
                        int index = cursor.getColumnIndex(field.getName());
                        if (index < 0) {
                            continue;
                        }
                        Class<?> type = field.getType();
                        if (type == String.class) {
                            field.set(model, cursor.isNull(index) ? null : cursor.getString(index));
                        } else if (type == int.class) {
                            field.setInt(model, cursor.getInt(index));
                        } else if (type == long.class) {
                            field.setLong(model, cursor.getLong(index));
                        } else {
                            field.setBoolean(model, cursor.getInt(index) != 0);
                        }
                    }
                    result.add(model);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + modelClass.getName(), e);
            } finally {
                cursor.close();
            }
            return result;
        }
    }

    private ContentValues contentValues() throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columnFields(getClass())) {
            Class<?> type = field.getType();
            String column = field.getName();
            if (type == String.class) {
                values.put(column, (String) field.get(this));
            } else if (type == int.class) {
                values.put(column, field.getInt(this));
            } else if (type == long.class) {
                values.put(column, field.getLong(this));
            } else {
                values.put(column, field.getBoolean(this) ? 1 : 0);
            }
        }
        return values;
    }

    /**
     * The model's declared non-static String, int, long and boolean fields, made accessible.
     */
    private static List<Field> columnFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            Class<?> type = field.getType();
            boolean supported = type == String.class || type == int.class || type == long.class
                    || type == boolean.class;
            if (supported && !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                    && !field.getName().equalsIgnoreCase("id")) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /**
     * The database on LitePalApplication's context, with the model's table created if missing.
     */
    private static SQLiteDatabase database(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (context == null) {
            throw new IllegalStateException("LitePalApplication has not been created");
        }
        // a new application (e.g. the next test) gets a helper of its own
        if (sHelper == null || sHelperContext != context) {
            if (sHelper != null) {
                sHelper.close();
            }
            sHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            sHelperContext = context;
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(modelClass))
                .append(" (id integer primary key autoincrement");
        for (Field field : columnFields(modelClass)) {
            sql.append(", ").append(field.getName())
                    .append(field.getType() == String.class ? " text" : " integer");
        }
        db.execSQL(sql.append(')').toString());
        return db;
    }
}
