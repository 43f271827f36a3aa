/*
 * Creates and migrates the on-device SQLite database that stores authenticator tokens in a single
 * Authenticator table. SQLiteOpenHelper calls onCreate on a fresh install, onUpgrade when the
 * stored version is below DATABASE_VERSION, and onDowngrade when it is above. The upgrade copies
 * version 1 rows into the wider version 2 layout and fills the new columns with TOTP defaults,
 * while a downgrade discards all rows.
 */
package it.velranix.authenticator.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.velranix.authenticator.Constants;
import it.velranix.authenticator.model.Token;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthDbHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "AuthDbHelper";

    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on the next open; only the step from 1 to
     * 2 carries data across.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "prevauth.db";

    public static final String TABLE_AUTHENTICATOR = "Authenticator";
    private Context context;

    /**
     * Class constructor.
     *
     * @param context the context
     */
    public AuthDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // IF NOT EXISTS lets onUpgrade and onDowngrade call this again without error. Failures are
        // logged and rethrown unchecked, so the helper's transaction rolls back and opening the
        // database fails.
        try {
            // id is declared INTEGER PRIMARY KEY, so it aliases SQLite's rowid and must be unique
            // per row.
            final String SQL_CREATE_AUTH_ENTRY =
                    "CREATE TABLE IF NOT EXISTS " + TABLE_AUTHENTICATOR + "(\n" +
                            "algo TEXT ,\n" +
                            "counter BLOB ,\n" +
                            "creation_date NUMERIC ,\n" +
                            "digits INTEGER ,\n" +
                            "id INTEGER PRIMARY KEY ,\n" +
                            "image TEXT ,\n" +
                            "image_alt TEXT ,\n" +
                            "issuer_alt TEXT ,\n" +
                            "issuer_ext TEXT ,\n" +
                            "issuer_int TEXT ,\n" +
                            "label TEXT ,\n" +
                            "label_alt TEXT ,\n" +
                            "period INTEGER ,\n" +
                            "schema TEXT ,\n" +
                            "description TEXT ,\n" +
                            "seed TEXT ,\n" +
                            "type TEXT\n" +
                            ");";

            database.execSQL(SQL_CREATE_AUTH_ENTRY);
            Log.d(LOG_TAG, "Created local authenticator db...");
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage() != null ? ex.getMessage() : "", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        Cursor mCursor = null;
        try {
            Log.d(LOG_TAG, "Newer version detected [" + oldVersion + "," + newVersion + "]");
            // Creating the table first lets the query below run even if no table existed: the
            // version 2 layout also has id, description, seed and creation_date, so the query then
            // just returns no rows.
            onCreate(database);
            List<Map<String, Object>> list = new ArrayList<>();

            // Only a version 1 database is migrated; for any other old version the table is left
            // as onCreate found or made it.
            if (oldVersion == 1) {
                mCursor = database.query(false, TABLE_AUTHENTICATOR,
                        new String[]{ "id", "description", "seed", "creation_date" }, null,
                        null, null, null, null, null);

                if (mCursor != null) {
                    // Every row is read into memory before the table is dropped, since the
                    // cursor's source is gone afterwards. A row whose read throws is skipped
                    // without stopping the migration.
                    while(mCursor.moveToNext()) {
                        try {
                            Map<String, Object> newData = new HashMap<>();

                            newData.put("creation_date", mCursor.getString(mCursor.getColumnIndex("creation_date")));
                            newData.put("id", mCursor.getString(mCursor.getColumnIndex("id")));
                            // The old description becomes the new label, and the new columns get
                            // fixed values: TOTP type, sha1, counter 0, the default digit count
                            // and period 30.
                            newData.put("label", mCursor.getString(mCursor.getColumnIndex("description")));
                            newData.put("seed", mCursor.getString(mCursor.getColumnIndex("seed")));
                            newData.put("type", Token.TokenType.TOTP.toString());
                            newData.put("schema", "pnetotpauth");
                            newData.put("algo", "sha1");
                            newData.put("counter", 0L);
                            newData.put("digits", Constants.OTP_DEFAULT_DIGIT);
                            newData.put("period", 30);
                            list.add(newData);
                        }
                        catch (Exception ex) {
                            // Just omitting db error for a specific element
                        }
                    }
                }

                database.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTHENTICATOR);
                onCreate(database);

                if (list.size() > 0) {
                    for (Map<String, Object> newData : list) {
                        ContentValues values = new ContentValues();

                        values.put("creation_date", (String) newData.get("creation_date"));
                        // id and creation_date go back as the text read from the cursor; the
                        // INTEGER and NUMERIC column affinities turn numeric text back into
                        // numbers on insert.
                        values.put("id", (String) newData.get("id"));
                        values.put("label", (String) newData.get("label"));
                        values.put("seed", (String) newData.get("seed"));
                        values.put("type", (String) newData.get("type"));
                        values.put("schema", (String) newData.get("schema"));
                        values.put("algo", (String) newData.get("algo"));
                        values.put("counter", (Long) newData.get("counter"));
                        values.put("digits", (Integer) newData.get("digits"));
                        values.put("period", (Integer) newData.get("period"));
                        // insert reports a failed row by returning -1 rather than throwing, so
                        // such a row is lost and the loop goes on.
                        database.insert(TABLE_AUTHENTICATOR, null, values);
                    }
                }
            }
        } catch (Exception ex) {
            // Because SQLiteOpenHelper runs onUpgrade inside a transaction, rethrowing rolls back
            // the drop and leaves the stored version at its old value.
            Log.e(LOG_TAG, ex.getMessage() != null ? ex.getMessage() : "", ex);
            throw new RuntimeException(ex);
        }
        finally {
            // Closed in finally so the cursor is released on both the success and the error path.
            if (mCursor != null)
                mCursor.close();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Moving to an older version recreates an empty table, so every stored token is lost.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTHENTICATOR);
        onCreate(database);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
    }
}
