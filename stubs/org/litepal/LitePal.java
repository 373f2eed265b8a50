package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.litepal.crud.LitePalSupport;

/**
 * Stand-in for the LitePal ORM (not served by any registry). It does the work on Android's own SQLite:
 * each model class (a LitePalSupport subclass) is kept in a table named after the class, with an "id"
 * column and one column per field of a plain type (String, boolean, int, long, float, double).
 */
public class LitePal {
    /**
     * The name is fixed here, whereas LitePal reads it from its litepal.xml.
     */
    private static final String DATABASE_NAME = "litepal.db";
    /**
     * Only these six types get columns; LitePal also maps Date, short, char, byte and boxed types.
     */
    private static final Map<Class<?>, String> COLUMN_TYPES = new HashMap<Class<?>, String>();
    static {
        COLUMN_TYPES.put(String.class, "TEXT");
        COLUMN_TYPES.put(boolean.class, "INTEGER");
        COLUMN_TYPES.put(int.class, "INTEGER");
        COLUMN_TYPES.put(long.class, "INTEGER");
        COLUMN_TYPES.put(float.class, "REAL");
        COLUMN_TYPES.put(double.class, "REAL");
    }

    private static SQLiteDatabase database;
    private static Context databaseContext;
    private static final Set<Class<?>> createdTables = new HashSet<Class<?>>();

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (database == null || !database.isOpen() || databaseContext != context) {
            if (database != null) {
                database.close();
            }
            database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            databaseContext = context;
            createdTables.clear();
        }
        return database;
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return where().find(modelClass);
    }

    public static <T extends LitePalSupport> void saveAll(Collection<T> models) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (T model : models) {
                model.save();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The table of a model class, created on first use. Used by FluentQuery and LitePalSupport.
     */
    public static synchronized String tableOf(Class<?> modelClass) {
        // Tables are created here on first use from the class's fields and never altered after,
        // whereas LitePal creates and upgrades them from the classes listed in its litepal.xml,
        // keyed by its version number.
        String table = modelClass.getSimpleName();
        SQLiteDatabase db = getDatabase();
        if (createdTables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
                    .append("\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fieldsOf(modelClass)) {
                sql.append(", \"").append(field.getName()).append("\" ").append(COLUMN_TYPES.get(field.getType()));
            }
            db.execSQL(sql.append(")").toString());
        }
        return table;
    }

    /**
     * The stored fields of a model class: its own and its superclasses' below LitePalSupport, of plain types.
     * Used by FluentQuery and LitePalSupport.
     */
    public static List<Field> fieldsOf(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = modelClass; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                        && COLUMN_TYPES.containsKey(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
