package quatezo.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

import quatezo.android.app.ClientLog;

/**
 * Shared schema steps of the table classes. A table is described once as pairs of column name and
 * declared type; the first pair is the primary key. Both steps can run any number of times on the
 * same database: an existing table is kept with its rows, and a column is added only if missing.
 */
final class TableHelper {

    private static final String LOG_TAG = TableHelper.class.getSimpleName();

    private TableHelper() {
    }

    /**
     * CREATE TABLE IF NOT EXISTS with the given columns, followed by the optional table
     * constraint (e.g. "UNIQUE(bookid)"), which cannot be added to an existing table later.
     */
    static String createStatement(String table, String[][] columns, String constraint) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + "(");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(columns[i][0]).append(" ").append(columns[i][1]);
        }
        if (constraint != null && !constraint.isEmpty()) {
            sql.append(",").append(constraint);
        }
        sql.append(");");
        return sql.toString();
    }

    /**
     * Brings an existing table up to the given columns: creates it if it is missing, then adds each
     * column the table does not have yet. Rows already stored are kept; added columns start null.
     */
    static void upgrade(SQLiteDatabase database, String table, String[][] columns, String constraint) {
        database.execSQL(createStatement(table, columns, constraint));

        HashSet<String> existing = new HashSet<String>();
        Cursor c = database.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                existing.add(c.getString(nameIndex).toLowerCase());
            }
        } finally {
            c.close();
        }

        // the primary key (index 0) is part of every created table and cannot be added later
        for (int i = 1; i < columns.length; i++) {
            if (!existing.contains(columns[i][0].toLowerCase())) {
                ClientLog.i(LOG_TAG, "upgrade: add column " + columns[i][0] + " to " + table);
                database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + columns[i][0] + " " + columns[i][1]);
            }
        }
    }
}
