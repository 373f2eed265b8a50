package org.litepal.crud;

import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.util.List;

import org.litepal.LitePal;

/**
 * Stand-in for LitePal's model base class (the LitePal ORM is not served by any registry).
 * A model is stored in the table of its class (see LitePal), under the row id kept here.
 */
public class LitePalSupport {
    /**
     * LitePal keeps this as baseObjId with a getter; here it is private and has none.
     */
    private long id;

    /**
     * Inserts the model, or replaces its row when it was saved or found before.
     */
    public boolean save() {
        try {
            // Only plain-typed fields are written; LitePal's save also stores associated models
            // and their links.
            List<Field> fields = LitePal.fieldsOf(getClass());
            StringBuilder columns = new StringBuilder("\"id\"");
            StringBuilder marks = new StringBuilder("?");
            for (Field field : fields) {
                columns.append(", \"").append(field.getName()).append("\"");
                marks.append(", ?");
            }
            SQLiteStatement statement = LitePal.getDatabase().compileStatement("INSERT OR REPLACE INTO \""
                    + LitePal.tableOf(getClass()) + "\" (" + columns + ") VALUES (" + marks + ")");
            try {
                if (id > 0) {
                    statement.bindLong(1, id);
                }
                for (int i = 0; i < fields.size(); i++) {
                    Object value = fields.get(i).get(this);
                    if (value == null) {
                        statement.bindNull(i + 2);
                    } else if (value instanceof String) {
                        statement.bindString(i + 2, (String) value);
                    } else if (value instanceof Boolean) {
                        statement.bindLong(i + 2, (Boolean) value ? 1 : 0);
                    } else if (value instanceof Float || value instanceof Double) {
                        statement.bindDouble(i + 2, ((Number) value).doubleValue());
                    } else {
                        statement.bindLong(i + 2, ((Number) value).longValue());
                    }
                }
                id = statement.executeInsert();
            } finally {
                statement.close();
            }
            return id > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public int delete() {
        int rows = LitePal.getDatabase().delete("\"" + LitePal.tableOf(getClass()) + "\"", "\"id\" = ?",
                new String[] {String.valueOf(id)});
        id = 0;
        return rows;
    }
}
