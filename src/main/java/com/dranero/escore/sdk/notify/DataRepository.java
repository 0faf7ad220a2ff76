/*
 * Stores DownloadTask records as rows of a single SQLite table and reads them back filtered by
 * status and type. Every call opens its own helper and writable database and closes it before
 * returning, so no connection is held between calls. saveTask writes all columns of a task as one
 * row keyed by id, and queryTasks rebuilds tasks from rows in ascending id order.
 */
package com.dranero.escore.sdk.notify;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranero.escore.sdk.model.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class DataRepository extends SQLiteOpenHelper {
    private DataRepository(Context context) {
        super(context, "escore_tasks.db", null, 1);
    }

    /**
     * Builds a fresh helper on each call. getWritableDatabase runs onCreate the first time the
     * database file has no schema, which creates the table.
     */
    private static SQLiteDatabase open(Context context) {
        return new DataRepository(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, type INTEGER, status INTEGER, title TEXT,"
                + " extra INTEGER, path TEXT, file_name TEXT, url TEXT, text TEXT)");
    }

    /**
     * With the version fixed at 1 this never runs; raising the version without adding code here
     * would leave the old table layout in place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // status and type of -1 match any value; a limit of -1 means no limit.
    public static List<DownloadTask> queryTasks(Context context, int status, int type, int limit) {
        // Each value is bound twice, once for the -1 test and once for the match, so args must
        // repeat each value in exactly this order. With status 2 the first group becomes "(2 = -1
        // OR status = 2)" and keeps only status-2 rows, while -1 makes the first term true for
        // every row.
        String where = "(CAST(? AS INTEGER) = -1 OR status = ?) AND (CAST(? AS INTEGER) = -1 OR type = ?)";
        String[] args = { String.valueOf(status), String.valueOf(status), String.valueOf(type), String.valueOf(type) };
        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        SQLiteDatabase db = open(context);
        // Any negative limit, not only -1, leaves out LIMIT. A limit of 0 yields an empty list.
        Cursor c = db.query("tasks", null, where, args, null, null, "id", limit < 0 ? null : String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                DownloadTask task = new DownloadTask();
                // Columns are looked up by name, and getColumnIndexOrThrow throws if one is
                // absent, so the table must keep every column listed in onCreate.
                task.id = c.getInt(c.getColumnIndexOrThrow("id"));
                task.type = c.getInt(c.getColumnIndexOrThrow("type"));
                task.status = c.getInt(c.getColumnIndexOrThrow("status"));
                task.title = c.getString(c.getColumnIndexOrThrow("title"));
                task.extra = c.getInt(c.getColumnIndexOrThrow("extra"));
                task.file.path = c.getString(c.getColumnIndexOrThrow("path"));
                task.file.fileName = c.getString(c.getColumnIndexOrThrow("file_name"));
                task.file.url = c.getString(c.getColumnIndexOrThrow("url"));
                task.info.text = c.getString(c.getColumnIndexOrThrow("text"));
                tasks.add(task);
            }
        } finally {
            // Runs even if reading a row throws, so the cursor and database are always released.
            c.close();
            db.close();
        }
        return tasks;
    }

    public static void saveTask(Context context, DownloadTask task) {
        ContentValues values = new ContentValues();
        // A null id is stored as null, which lets SQLite pick the INTEGER PRIMARY KEY itself; the
        // chosen id is not copied back into task.
        values.put("id", task.id);
        values.put("type", task.type);
        values.put("status", task.status);
        values.put("title", task.title);
        values.put("extra", task.extra);
        values.put("path", task.file.path);
        values.put("file_name", task.file.fileName);
        values.put("url", task.file.url);
        values.put("text", task.info.text);
        SQLiteDatabase db = open(context);
        try {
            // CONFLICT_REPLACE removes an existing row with the same id before inserting, so
            // saving a task again overwrites it, for example with a new status.
            db.insertWithOnConflict("tasks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }
}
