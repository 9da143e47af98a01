/*
 * Stores echoes and user connections as JSON text rows in SQLite through DatabaseHelper, applying
 * server batches as delete, update or insert and looking echoes up by ping id. Every method opens
 * its own database handle and closes it in finally, so no connection is held between calls. Errors
 * are swallowed, except in deleteAllData, which logs them: lookups then return false, null or what
 * was read so far, and writes stop silently. Rows are matched on the _id column by the model's id,
 * and reads rebuild objects from the content column.
 */
package com.syveto.anfomo.controller.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.UserConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WavesDatabaseController {

    private DatabaseHelper _databaseHelper;

    public WavesDatabaseController(Context context){
        _databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Counts rows whose pingId column equals the argument; any failure, including the database not
     * opening, reports false.
     */
    public boolean doesEchoAlreadyExistForPing(long pingId){
        boolean doesEchoExist = false;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = _databaseHelper.getReadableDatabase();

            cursor = db.query(DatabaseHelper.ECHO_TABLE_NAME,
                    null,
                    DatabaseHelper.ECHO_PING_ID_COLUMN + "=?",
                    new String[] { String.valueOf(pingId) },
                    null,
                    null,
                    null);

            if (cursor.getCount() > 0){
                doesEchoExist = true;
            }else{
                doesEchoExist = false;
            }
        } catch (Exception e){
            //NOP
        } finally {
            // Each close is wrapped separately because cursor or db is still null if opening or
            // the query threw. The resulting NullPointerException is caught here, so the second
            // close still runs.
            try{
                cursor.close();
            }catch (Exception e){
                //nop
            }

            try{
                db.close();
            } catch (Exception e){
                //nop
            }
        }

        return doesEchoExist;
    }

    /**
     * Returns the first matching row rebuilt as an Echo, or null when there is none or its content
     * fails to parse.
     */
    public Echo echoWithPingId(long pingId){
        Echo foundEcho = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = _databaseHelper.getReadableDatabase();

            cursor = db.query(DatabaseHelper.ECHO_TABLE_NAME,
                    null,
                    DatabaseHelper.ECHO_PING_ID_COLUMN + "=?",
                    new String[] { String.valueOf(pingId) },
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()){
                String content = cursor.getString(DatabaseHelper.ECHO_STRING_CONTENT_ORDINAL);
                foundEcho = new Echo(new JSONObject(content));
            }
        } catch (Exception e){
            //NOP
        } finally {
            try{
                cursor.close();
            }catch (Exception e){
                //nop
            }

            try{
                db.close();
            } catch (Exception e){
                //nop
            }
        }

        return foundEcho;
    }

    public void writeEchoToDb (Echo echo, long pingId){
        long id = echo.getId();
        // The ping id is set on the caller's echo before getContentValues is called, so the
        // caller's object is changed as well.
        echo.setPingId(pingId);
        ContentValues contentValues = echo.getContentValues();

        SQLiteDatabase db = null;
        try{
            db = _databaseHelper.getWritableDatabase();
            int rowsAffected = db.update(DatabaseHelper.ECHO_TABLE_NAME,contentValues,
                    DatabaseHelper.ECHO_ID_COLUMN + "=?",
                    new String[] { String.valueOf(id) });

            // Update first, insert if nothing changed. An echo with id 7 and no row updates 0 rows
            // and is inserted; a second call finds the row and only updates it.
            if (rowsAffected == 0){
                //write a new value
                db.insert(DatabaseHelper.ECHO_TABLE_NAME, null, contentValues);
            }

        } catch (Exception e){
            //nop
        } finally {
            try{
                db.close();
            } catch (Exception e){
                //nop
            }
        }
    }

    /**
     * One handle serves the whole batch with no transaction. If one echo throws, the loop ends
     * there: echoes before it stay written and those after it are skipped. An id appearing twice
     * is inserted, then updated, so the later entry wins. An empty list only opens and closes the
     * database.
     */
    public void processEchoesForInsertUpdateOrDelete(List<Echo> echoes){

        SQLiteDatabase db = null;
        try{
            db = _databaseHelper.getWritableDatabase();
            for (Echo echo: echoes){

                //first check for delete
                if (echo.isDeleted()){
                    // A server echo flagged deleted removes its local row; deleting an id with no
                    // row affects nothing.
                    db.delete(DatabaseHelper.ECHO_TABLE_NAME,
                            DatabaseHelper.ECHO_ID_COLUMN + "=?",
                            new String[] { String.valueOf(echo.getId()) });
                } else {
                    long id = echo.getId();
                    ContentValues contentValues = echo.getContentValues();
                    int rowsAffected = db.update(DatabaseHelper.ECHO_TABLE_NAME,contentValues,
                            DatabaseHelper.ECHO_ID_COLUMN + "=?",
                            new String[] { String.valueOf(id) });

                    if (rowsAffected == 0){
                        //write a new value
                        db.insert(DatabaseHelper.ECHO_TABLE_NAME, null, contentValues);
                    }
                }
            }
        } catch (Exception e){
            //nop
        } finally {
            try{
                db.close();
            } catch (Exception e){
                //nop
            }
        }

    }

    /**
     * Wraps the single echo in a one-element list so it takes the same delete, update or insert
     * path as a batch.
     */
    public void processEchoForInsertUpdateOrDelete(Echo echo){
        List<Echo> echoes = new ArrayList<Echo>(1);
        echoes.add(echo);
        processEchoesForInsertUpdateOrDelete(echoes);
    }

    public List<Echo> getAllEchoes(){
        List<Echo> echoes = new ArrayList<Echo>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = _databaseHelper.getReadableDatabase();

            // No order is requested, so rows come back in whatever order SQLite yields;
            // getEchoesForType sorts them afterwards.
            cursor = db.query(DatabaseHelper.ECHO_TABLE_NAME,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            // If the cursor fails partway through, the list collected so far is returned rather
            // than nothing.
            boolean moreToGo = cursor.moveToFirst();
            while (moreToGo){
                String content = cursor.getString(DatabaseHelper.ECHO_STRING_CONTENT_ORDINAL);
                // Per-row try: a row whose content does not parse is skipped and the remaining
                // rows still load.
                try {
                    Echo echo = new Echo(new JSONObject(content));
                    echoes.add(echo);
                } catch (Exception e){
                    //nop
                }

                moreToGo = cursor.moveToNext();
            }

        } catch (Exception e){
            //NOP
        } finally {
            try{
                cursor.close();
            }catch (Exception e){
                //nop
            }

            try{
                db.close();
            } catch (Exception e){
                //nop
            }
        }

        return echoes;
    }

    /**
     * Mirrors getAllEchoes for the connection table: rows that do not parse are skipped, and any
     * failure returns the list built so far.
     */
    public List<UserConnection> getAllConnections(){
        List<UserConnection> userConnections = new ArrayList<UserConnection>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = _databaseHelper.getReadableDatabase();

            cursor = db.query(DatabaseHelper.CONNECTION_TABLE_NAME,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            boolean moreToGo = cursor.moveToFirst();
            while (moreToGo){
                String content = cursor.getString(DatabaseHelper.CONNECTION_STRING_CONTENT_ORDINAL);
                try {
                    UserConnection userConnection = new UserConnection(new JSONObject(content));
                    userConnections.add(userConnection);
                } catch (Exception e){
                    //nop
                }

                moreToGo = cursor.moveToNext();
            }

        } catch (Exception e){
            //NOP
        } finally {
            try{
                cursor.close();
            }catch (Exception e){
                //nop
            }

            try{
                db.close();
            } catch (Exception e){
                //nop
            }
        }

        return userConnections;
    }

    /**
     * Same delete, update or insert rule as processEchoesForInsertUpdateOrDelete, applied to the
     * connection table, and it also stops at the first error.
     */
    public void processConnectionsForInsertUpdateOrDelete(List<UserConnection> connections){

        SQLiteDatabase db = null;
        try{
            db = _databaseHelper.getWritableDatabase();
            for (UserConnection userConnection: connections){

                //first check for delete
                if (userConnection.isDeleted()){
                    db.delete(DatabaseHelper.CONNECTION_TABLE_NAME,
                            DatabaseHelper.CONNECTION_ID_COLUMN + "=?",
                            new String[] { String.valueOf(userConnection.getId()) });
                } else {
                    long id = userConnection.getId();
                    ContentValues contentValues = userConnection.getContentValues();
                    int rowsAffected = db.update(DatabaseHelper.CONNECTION_TABLE_NAME,contentValues,
                            DatabaseHelper.CONNECTION_ID_COLUMN + "=?",
                            new String[] { String.valueOf(id) });

                    if (rowsAffected == 0){
                        //write a new value
                        db.insert(DatabaseHelper.CONNECTION_TABLE_NAME, null, contentValues);
                    }
                }
            }
        } catch (Exception e){
            //nop
        } finally {
            try{
                db.close();
            } catch (Exception e){
                //nop
            }
        }

    }

    public void processConnectionForInsertUpdateOrDelete(UserConnection userConnection){
        List<UserConnection> connections = new ArrayList<UserConnection>(1);
        connections.add(userConnection);
        processConnectionsForInsertUpdateOrDelete(connections);
    }

    /**
     * Empties both tables but keeps them. If the echo delete throws, the connection table is left
     * untouched.
     */
    public void deleteAllData() {
        SQLiteDatabase db = null;
        try{
            db = _databaseHelper.getWritableDatabase();
            db.delete(DatabaseHelper.ECHO_TABLE_NAME,null,null);
            db.delete(DatabaseHelper.CONNECTION_TABLE_NAME,null,null);
        } catch (Exception e) {
            Log.e("WDBC","Error deleting all data: " + e.getLocalizedMessage());
        } finally {
            try{
                db.close();
            }catch (Exception e){
                //nop
            }
        }
    }
}
