package org.litepal;

import android.database.Cursor;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.litepal.crud.LitePalSupport;

/**
 * Stand-in for LitePal's query (the LitePal ORM is not served by any registry). The first condition is the
 * where-clause as the caller gives it, the others are the values of its '?' marks.
 */
public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        String selection = conditions.length > 0 ? conditions[0] : null;
        String[] selectionArgs = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        List<T> models = new ArrayList<T>();
        Cursor cursor = LitePal.getDatabase().query("\"" + LitePal.tableOf(modelClass) + "\"",
                null, selection, selectionArgs, null, null, "\"id\"");
        try {
            List<Field> fields = LitePal.fieldsOf(modelClass);
            Field idField = LitePalSupport.class.getDeclaredField("id");
            idField.setAccessible(true);
            fields.add(idField);
            while (cursor.moveToNext()) {
                models.add(readRow(modelClass, fields, cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * Builds a model through its constructor with the fewest parameters, given default values,
     * then sets its fields from the row's columns.
     */
    private static <T> T readRow(Class<T> modelClass, List<Field> fields, Cursor cursor) throws ReflectiveOperationException {
        Constructor<?> fewest = null;
        for (Constructor<?> constructor : modelClass.getDeclaredConstructors()) {
            if (fewest == null || constructor.getParameterTypes().length < fewest.getParameterTypes().length) {
                fewest = constructor;
            }
        }
        Class<?>[] parameterTypes = fewest.getParameterTypes();
        Object[] defaults = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            defaults[i] = Array.get(Array.newInstance(parameterTypes[i], 1), 0);
        }
        fewest.setAccessible(true);
        T model = modelClass.cast(fewest.newInstance(defaults));
        for (Field field : fields) {
            int column = cursor.getColumnIndex(field.getName());
            Class<?> type = field.getType();
            if (column < 0) {
                continue;
            }
            // Only these six field types are read; LitePal also fills Date, short, char, byte and
            // boxed fields, which here keep the constructor's defaults.
            if (type == String.class) {
                field.set(model, cursor.getString(column));
            } else if (type == boolean.class) {
                field.setBoolean(model, cursor.getInt(column) != 0);
            } else if (type == int.class) {
                field.setInt(model, cursor.getInt(column));
            } else if (type == long.class) {
                field.setLong(model, cursor.getLong(column));
            } else if (type == float.class) {
                field.setFloat(model, cursor.getFloat(column));
            } else if (type == double.class) {
                field.setDouble(model, cursor.getDouble(column));
            }
        }
        return model;
    }
}
