/*
 * Stores chat messages in one SQLite table, one row per message keyed by an autoincrement id and
 * grouped by connection id. addMessage writes a row with status 0, getMessages reads all rows of
 * one connection back into ChatMessage objects, and deleteMessage removes rows by temp id. Each
 * method opens the database through the helper, and the two write methods close it afterwards.
 */
package com.torvovo.applica.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvovo.applica.models.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {


    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "APLICA_DB";

    /**
     * These column names are shared by the CREATE statement, the ContentValues keys and the cursor
     * lookups, so renaming one changes all three.
     */
    private static final String TABLE_MESSAGES = "messages";

    private static final String KEY_ID = "id";
    private static final String KEY_CONNECTION_ID = "connection_id";
    private static final String KEY_TEMP_ID = "temp_id";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_CONTENT_TYPE = "content_type";
    private static final String KEY_FILE_NAME = "file_name";
    private static final String KEY_FILE_TYPE = "file_type";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_STATUS = "status";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by SQLiteOpenHelper when the database is first created; addMessage never fills
        // the id column, so SQLite assigns it.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_MESSAGES + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_CONNECTION_ID + " INTEGER,"
                + KEY_CONTENT + " TEXT," + KEY_CONTENT_TYPE + " TEXT,"
                + KEY_FILE_NAME + " TEXT," + KEY_FILE_TYPE + " TEXT,"
                + KEY_DIRECTION + " TEXT," + KEY_TEMP_ID + " INTEGER,"
                + KEY_STATUS + " INTEGER" + ")";
        db.execSQL(CREATE_MESSAGES_TABLE);

    }

    /**
     * Raising DATABASE_VERSION discards every stored message, because the table is dropped and
     * rebuilt empty rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        // Create tables again
        onCreate(db);
    }

    public void addMessage(ChatMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CONNECTION_ID, message.getConnectionId());
        values.put(KEY_CONTENT, message.getContent());
        values.put(KEY_CONTENT_TYPE, message.getContentType());
        values.put(KEY_FILE_NAME, message.getFileName());
        values.put(KEY_FILE_TYPE, message.getFileType());
        values.put(KEY_DIRECTION, message.getDirection());
        values.put(KEY_TEMP_ID, message.getTempId());
        // Every new row starts with status 0, whatever the message's own sent state.
        values.put(KEY_STATUS, 0);

        db.insert(TABLE_MESSAGES, null, values);
        db.close();
    }


    public List<ChatMessage> getMessages(int connectionId) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<ChatMessage> messages = new ArrayList<>();

        // The int id is concatenated into the WHERE clause, and with no ORDER BY the rows come
        // back in whatever order SQLite scans them.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGES + " WHERE connection_id="+connectionId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {

            // moveToFirst returns false for an empty result, so a connection with no rows yields
            // an empty list rather than null.
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = new ChatMessage();
                    message.setConnectionId(cursor.getString(cursor.getColumnIndex(KEY_CONNECTION_ID)));
                    message.setTempId(cursor.getString(cursor.getColumnIndex(KEY_TEMP_ID)));
                    message.setContent(cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
                    message.setContentType(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_TYPE)));
                    message.setFileName(cursor.getString(cursor.getColumnIndex(KEY_FILE_NAME)));
                    message.setFileType(cursor.getString(cursor.getColumnIndex(KEY_FILE_TYPE)));
                    message.setDirection(cursor.getString(cursor.getColumnIndex(KEY_DIRECTION)));
                    // Status is read as a string and parsed as a boolean: a stored 0 reads as "0",
                    // and Boolean.parseBoolean("0") is false, so rows inserted by addMessage load
                    // with sent false.
                    message.setSent(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_STATUS))));
                    messages.add(message);
                } while (cursor.moveToNext());
            }
            cursor.close();

        }

        return messages;
    }


    public void deleteMessage(ChatMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on temp_id only, so every row sharing that temp id is removed, whatever its
        // connection.
        db.delete(TABLE_MESSAGES,  KEY_TEMP_ID + " = ?",
                new String[]{String.valueOf(message.getTempId())});
        db.close();
    }
}
