/*
 * Exercises the token content provider through the application's ContentResolver. It covers the
 * id, search, insert, update and delete URIs, the MIME types, and the refusals for operations sent
 * to the wrong URI. It also covers what happens when the database file was left at another schema
 * version. databaseAt writes such a file before the first query in a test, so the helper's upgrade
 * or downgrade runs on it when the provider opens it.
 */
package it.velranix.authenticator.provider;

import static it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider.URI_AUTHENTICATORS;
import static it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider.URI_AUTHENTICATOR_BY_ID;
import static it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider.URI_AUTHENTICATOR_SEARCH;
import static it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider.URI_DELETE_AUTHENTICATOR;
import static it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider.URI_INSERT_AUTHENTICATOR;
import static it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider.URI_UPDATE_AUTHENTICATOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import it.velranix.authenticator.db.AuthDbHelper;
import it.velranix.authenticator.encryption.EncryptionService;
import it.velranix.authenticator.model.Token;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorContentProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Only label, seed and type are given; the returned URI ends with the new row's id.
     */
    private Uri insert(String label, String seed) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("seed", seed);
        values.put("type", "TOTP");
        return resolver.insert(URI_INSERT_AUTHENTICATOR, values);
    }

    /**
     * The cursor is closed by try-with-resources; the arguments fill the selection's ? marks in
     * order.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, Token.fieldStored(), selection, args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void storesListsFindsUpdatesAndDeletesTokens() {
        Uri mail = insert("mail", "SEEDONE");
        insert("bank", "SEEDTWO");
        long id = ContentUris.parseId(mail);

        assertEquals(2, count(URI_AUTHENTICATORS, null));
        // The by-id URI takes the id appended as its last segment; creation_date is filled in by
        // the store, though insert never passes it.
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(URI_AUTHENTICATOR_BY_ID, id),
                null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("mail", cursor.getString(cursor.getColumnIndexOrThrow("label")));
            assertNotNull(cursor.getString(cursor.getColumnIndexOrThrow("creation_date")));
        }
        // Search applies its own selection, here an exact seed.
        assertEquals(1, count(URI_AUTHENTICATOR_SEARCH, "seed=?", "SEEDTWO"));

        ContentValues values = new ContentValues();
        values.put("label", "work mail");
        // Update works only through the URI meant for it with an id=? selection; the next test
        // shows that a label selection or the list URI are refused.
        assertEquals(1, resolver.update(URI_UPDATE_AUTHENTICATOR, values, "id=?", new String[]{"" + id}));
        assertEquals(1, count(URI_AUTHENTICATORS, "label=?", "work mail"));

        // Delete needs the id appended to its URI; the bare delete URI is refused below.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(URI_DELETE_AUTHENTICATOR, id), null, null));
        assertEquals(1, count(URI_AUTHENTICATORS, null));
    }

    @Test
    public void typesAndRefusals() {
        assertEquals(AuthenticatorMetadataContentProvider.MIME_AUTHENTICATORS, resolver.getType(URI_AUTHENTICATORS));
        assertEquals(AuthenticatorMetadataContentProvider.MIME_AUTHENTICATOR,
                resolver.getType(ContentUris.withAppendedId(URI_AUTHENTICATOR_BY_ID, 4)));

        Uri unknown = Uri.parse(AuthenticatorMetadataContentProvider.BASE_AUTHENTICATOR_URI + "other");
        // An unmatched path, an insert through the list URI, a delete without id and an update
        // selected by anything but id each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(URI_AUTHENTICATORS, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(URI_DELETE_AUTHENTICATOR, null, null));
        ContentValues values = new ContentValues();
        values.put("label", "x");
        assertThrows(IllegalArgumentException.class,
                () -> resolver.update(URI_UPDATE_AUTHENTICATOR, values, "label=?", new String[]{"mail"}));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.update(URI_AUTHENTICATORS, values, "id=?", new String[]{"1"}));
    }

    /**
     * Writes prevauth.db with a table in an older or newer shape, one row and the given user
     * version, at the path where the tests expect the provider's helper to find its database.
     */
    private static File databaseAt(int version, String createSql, String insertSql) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("prevauth.db");
        file.getParentFile().mkdirs();
        // The database is closed before returning, so the file is complete when the helper opens
        // it with its own connection.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL(createSql);
            db.execSQL(insertSql);
            db.setVersion(version);
        }
        return file;
    }

    @Test
    public void versionOneRowsBecomeHexTotpTokens() throws Exception {
        // RFC 6238's SHA1 key, written in hex as version 1 stored seeds
        databaseAt(1, "CREATE TABLE Authenticator(id INTEGER PRIMARY KEY, description TEXT, seed TEXT, creation_date NUMERIC)",
                "INSERT INTO Authenticator VALUES (5, 'old bank', '3132333435363738393031323334353637383930', '01-02-2015 10:00:00')");
        // Hands back the stored seed string as bytes, so the migrated hex seed is used as it is.
        EncryptionService plain = new EncryptionService() {
            @Override
            public byte[] decrypt(String input) {
                return input.getBytes();
            }

            @Override
            public String encrypt(byte[] input, String seedComposite) {
                return null;
            }
        };
        try (Cursor cursor = resolver.query(URI_AUTHENTICATORS, Token.fieldStored(), null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The version 1 row comes back in the version 2 shape: description became the label,
            // and schema and algo were filled with the hex schema and sha1.
            assertEquals("pnetotpauth", cursor.getString(cursor.getColumnIndexOrThrow("schema")));
            assertEquals("sha1", cursor.getString(cursor.getColumnIndexOrThrow("algo")));
            Token token = Token.readFromCursor(cursor, plain);
            assertEquals(Integer.valueOf(5), token.getId());
            assertEquals("old bank", token.getLabel());
            // the code a version 2 pnetotpauth token with that seed gives (read on both sides of it,
            // in case a period ends in between)
            Token fresh = new Token(plain, 5, null, "pnetotpauth", Token.TokenType.TOTP, null, null, null,
                    "old bank", null, "3132333435363738393031323334353637383930", "sha1", 6, 30, 0L, null);
            String before = fresh.generateCode().getCode();
            String migrated = token.generateCode().getCode();
            assertTrue(migrated.equals(before) || migrated.equals(fresh.generateCode().getCode()));
        }
        // After the first query the file's user version is 2.
        assertEquals(2, new AuthDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().getVersion());
    }

    @Test
    public void aDowngradeEmptiesTheTable() {
        databaseAt(3, "CREATE TABLE Authenticator(id INTEGER PRIMARY KEY, label TEXT, seed TEXT, type TEXT, future TEXT)",
                "INSERT INTO Authenticator VALUES (1, 'mail', 'SEED', 'TOTP', 'x')");
        // Opening a version 3 file leaves no rows, yet inserts still succeed.
        assertEquals(0, count(URI_AUTHENTICATORS, null));
        assertNotNull(insert("mail", "SEED"));
    }
}
