package com.syveto.anfomo.controller.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "fomo_database";
    /**
     * Changing this makes SQLiteOpenHelper call onUpgrade on existing databases. onCreate runs
     * only when the database does not exist yet.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String CONNECTION_TABLE_NAME = "connection_table";
    /**
     * Each ordinal must match the column's position in its create statement. Queries pass a null
     * projection and read columns by these indices.
     */
    public static final int CONNECTION_ID_COLUMN_ORDINAL = 0;
    public static final String CONNECTION_ID_COLUMN = "_id";
    public static final int CONNECTION_STRING_CONTENT_ORDINAL = 1;
    public static final String CONNECTION_STRING_CONTENT = "content";

    public static final String ECHO_TABLE_NAME = "echo_table";
    public static final int ECHO_ID_COLUMN_ORDINAL = 0;
    public static final String ECHO_ID_COLUMN = "_id";
    public static final int ECHO_PING_ID_COLUMN_ORDINAL = 1;
    public static final String ECHO_PING_ID_COLUMN = "pingId";
    public static final int ECHO_STRING_CONTENT_ORDINAL = 2;
    public static final String ECHO_STRING_CONTENT = "content";

    /**
     * _id is an integer primary key, so rows are keyed by the echo id that updates and deletes
     * match on.
     */
    private static final String CREATE_ECHO_TABLE = "create table "
            + ECHO_TABLE_NAME + " ("
            + ECHO_ID_COLUMN + " integer primary key, "
            + ECHO_PING_ID_COLUMN + " integer, "
            + ECHO_STRING_CONTENT + " text);";

    private static final String CREATE_CONNECTION_TABLE = "create table "
            + CONNECTION_TABLE_NAME + " ("
            + CONNECTION_ID_COLUMN + " integer primary key, "
            + CONNECTION_STRING_CONTENT + " text);";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created inside one try. If the echo table fails, the connection table is
        // not created and the error is only logged.
        try {
            db.execSQL(CREATE_ECHO_TABLE);
            db.execSQL(CREATE_CONNECTION_TABLE);
        } catch (Exception e){
            Log.e("DatabaseHelper.onCreate()",e.getMessage());
        }

    }

    /**
     * This method only gets called in the event that the database version
     * has indeed been updated.. therefore onUpgrade will do nothing until the database version is updated,
     * then this will get called.
     * @param db the database being upgraded
     * @param oldVersion the old version
     * @param newVersion the new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
