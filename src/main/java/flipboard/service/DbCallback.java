package flipboard.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One request on the app's database, run through {@link FlipboardManager#runDbRequest}: the
 * request sees the table it was asked for ({@link #table}), runs its queries with {@link #query}
 * and reads the row the {@link #cursor} is on. The cursor is closed once the request ends.
 */
public abstract class DbCallback {
    protected String table;
    protected Cursor cursor;
    private SQLiteDatabase db;

    /** The request itself. */
    public abstract void execute();

    /** Runs a query with its arguments in place of the "?" marks; its rows are read through {@link #cursor}. */
    protected void query(String sql, String... args) {
        // A request may run several queries: the earlier cursor is closed first, so at most one is
        // open at a time.
        closeCursor();
        cursor = db.rawQuery(sql, args);
    }

    /** The blob of the column (named in any case) of the row the cursor is on, or null when the row has no such column. */
    public byte[] getBlob(String column) {
        // getColumnIndex gives -1 for an unknown column, which turns into null here instead of an
        // exception.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getBlob(index);
    }

    /**
     * Sets db only for the length of execute().
     */
    void run(SQLiteDatabase db, String table) {
        this.db = db;
        this.table = table;
        try {
            execute();
        } finally {
            // Runs even when execute() throws. The cursor is closed and db cleared, so a query
            // made after run() returns fails on the null db.
            closeCursor();
            this.db = null;
        }
    }

    private void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
