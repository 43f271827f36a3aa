/*
 * Exposes the authenticator table through content URIs, using the UriMatcher built by
 * AuthenticatorMetadataContentProvider to pick which operation a URI allows. onCreate must run
 * before any other method, since every method reads the helper and matcher it sets. Queries accept
 * the list, search and single-id URIs; insert, delete and update each accept only their own URI.
 * Every successful write notifies observers through the ContentResolver, and query registers its
 * cursor for those notifications.
 */
package it.velranix.authenticator.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import it.velranix.authenticator.db.AuthDbHelper;

import java.util.Date;
import java.util.List;

public class AuthenticatorContentProvider extends ContentProvider {

    private static final String LOG_TAG =  AuthenticatorContentProvider.class.getSimpleName();

    /**
     * Each call opens its database through this helper with getReadableDatabase or
     * getWritableDatabase rather than holding a connection.
     */
    private AuthDbHelper helper = null;

    private UriMatcher authMatcher;


    @Override
    public boolean onCreate(){
        this.helper = new AuthDbHelper(getContext());
        this.authMatcher = AuthenticatorMetadataContentProvider
                .getAuthenticatorUriMatcher(AuthenticatorMetadataContentProvider.AUTHENTICATOR_AUTHORITY);

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the list and single-item codes have a MIME type, so search, insert, delete and
        // update URIs throw here even though other methods accept them.
        switch (authMatcher.match(uri)) {
            case AuthenticatorMetadataContentProvider.ID_AUTHENTICATORS:
                return AuthenticatorMetadataContentProvider.MIME_AUTHENTICATORS;
            case AuthenticatorMetadataContentProvider.ID_AUTHENTICATOR_BY_ID:
                return AuthenticatorMetadataContentProvider.MIME_AUTHENTICATOR;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(AuthDbHelper.TABLE_AUTHENTICATOR);

        switch (authMatcher.match(uri)) {
            // List and search URIs add no filter of their own, so only the caller's selection
            // narrows the rows.
            case AuthenticatorMetadataContentProvider.ID_AUTHENTICATORS:
            case AuthenticatorMetadataContentProvider.ID_AUTHENTICATOR_SEARCH:
                break;

            case AuthenticatorMetadataContentProvider.ID_AUTHENTICATOR_BY_ID:
                List<String> segments = uri.getPathSegments();
                queryBuilder.appendWhere("id=" +
                        segments.get(segments.size() - 1));
                break;

            default:
                throw new IllegalArgumentException("Invalid URI [" + uri + "]");
        }

        SQLiteDatabase db = helper.getReadableDatabase();

        // Caller's selection is ANDed with any id filter set by appendWhere; grouping and having are
        // never applied.
        cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Observers of this URI are told to reload whenever a write calls notifyChange on a
        // matching URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        if (cursor != null) {
            Log.d(LOG_TAG, "Extracted " + cursor.getCount() + " rows");
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        if (authMatcher.match(uri) !=
                AuthenticatorMetadataContentProvider.ID_INSERT_AUTHENTICATOR) {
            throw new IllegalArgumentException("Unknown URI [" + uri + "]");
        }

        ContentValues _values;

        // Working on a copy leaves the caller's ContentValues untouched, and a null argument
        // becomes an empty row.
        if (values == null) {
            _values = new ContentValues();
        } else {
            _values = new ContentValues(values);
        }
        // When the caller gives no creation_date, the current time is stored, formatted by
        // AuthDbHelper.DATE_FORMATTER.
        if (_values.get("creation_date") == null) {
            _values.put("creation_date", AuthDbHelper.DATE_FORMATTER.format(new Date()));
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        long rowId = db.insert(AuthDbHelper.TABLE_AUTHENTICATOR, null, _values);
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as success
        // and anything else ends in SQLException.
        if (rowId > 0) {
            Uri uriInserted =
                    ContentUris.withAppendedId(
                            AuthenticatorMetadataContentProvider.URI_AUTHENTICATOR_BY_ID,rowId);
            getContext().getContentResolver().notifyChange(uriInserted, null);
            return uriInserted;
        }

        throw new SQLException("Unable to insert row");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        int deleteCount;

        if (authMatcher.match(uri) !=
                AuthenticatorMetadataContentProvider.ID_DELETE_AUTHENTICATOR) {
            throw new IllegalArgumentException("Unknown URI [" + uri + "]");
        }

        db = helper.getWritableDatabase();

        List<String> segments = uri.getPathSegments();

        // For auth/delete/5 with selection "label=?" the clause becomes "id=5 AND (label=?)"; the
        // parentheses keep an OR in the caller's selection from widening the delete beyond that
        // id.
        selection = "id=" + segments.get(segments.size() - 1) +
                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

        deleteCount = db.delete(AuthDbHelper.TABLE_AUTHENTICATOR, selection, selectionArgs);

        // Observers are notified even when no row matched and deleteCount is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        int updateCount;

        if (authMatcher.match(uri) !=
                AuthenticatorMetadataContentProvider.ID_UPDATE_AUTHENTICATOR) {
            throw new IllegalArgumentException("Unknown URI [" + uri + "]");
        }

        db = helper.getWritableDatabase();

        //where filter is passed by user

        if(selection == null || !(selection.trim().contains("id=?"))) {
            throw new IllegalArgumentException("Unknown id to update");
        }

        updateCount = db.update(AuthDbHelper.TABLE_AUTHENTICATOR, values, selection, selectionArgs);

        // The notification goes to the update URI itself, not to an item URI built from the
        // updated id.
        getContext().getContentResolver().notifyChange(uri, null);

        return updateCount;
    }
}
