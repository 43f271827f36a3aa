/*
 * Holds the provider's URI contract: the authority, path strings, full content URIs, MIME types
 * and integer match codes, plus a factory that wires paths to codes in a UriMatcher. The content
 * provider builds its matcher from here and compares match results against these codes. The
 * private constructor keeps it a constant holder only.
 */
package it.velranix.authenticator.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class AuthenticatorMetadataContentProvider {

    private AuthenticatorMetadataContentProvider(){
    }

    public static final String AUTHENTICATOR_AUTHORITY =
            "it.velranix.authenticator.provider." + "Authenticator";

    public static final String BASE_AUTHENTICATOR_URI = "content://" + AUTHENTICATOR_AUTHORITY + '/';

    public static final String PATH_AUTHENTICATORS = "auths";
    public static final String PATH_AUTHENTICATOR_BY_ID = "auth";
    /**
     * The search, insert, delete and update paths all live under "auth"; they do not collide with
     * "auth/#" because "#" matches only digits.
     */
    public static final String PATH_AUTHENTICATOR_SEARCH = PATH_AUTHENTICATOR_BY_ID + "/search";

    public static final String PATH_INSERT_AUTHENTICATOR = PATH_AUTHENTICATOR_BY_ID + "/insert";

    public static final String PATH_DELETE_AUTHENTICATOR = PATH_AUTHENTICATOR_BY_ID + "/delete";

    public static final String PATH_UPDATE_AUTHENTICATOR = PATH_AUTHENTICATOR_BY_ID + "/update";

    public static final Uri URI_AUTHENTICATORS = Uri.parse(
            BASE_AUTHENTICATOR_URI + PATH_AUTHENTICATORS);
    /**
     * Carries no id; callers append one with ContentUris.withAppendedId, as insert does to build
     * auth/<rowId>.
     */
    public static final Uri URI_AUTHENTICATOR_BY_ID = Uri.parse(
            BASE_AUTHENTICATOR_URI + PATH_AUTHENTICATOR_BY_ID);
    public static final Uri URI_AUTHENTICATOR_SEARCH = Uri.parse(
            BASE_AUTHENTICATOR_URI + PATH_AUTHENTICATOR_SEARCH);

    public static final Uri URI_INSERT_AUTHENTICATOR = Uri.parse(
            BASE_AUTHENTICATOR_URI + PATH_INSERT_AUTHENTICATOR);


    /**
     * Matches only once a numeric id is appended, since the matcher registers this path with "/#".
     */
    public static final Uri URI_DELETE_AUTHENTICATOR = Uri.parse(
            BASE_AUTHENTICATOR_URI + PATH_DELETE_AUTHENTICATOR);


    public static final Uri URI_UPDATE_AUTHENTICATOR = Uri.parse(
            BASE_AUTHENTICATOR_URI + PATH_UPDATE_AUTHENTICATOR);

    public static final String MIME_AUTHENTICATORS =
            "vnd.android.cursor.dir/it.velranix.authenticator.provider.authenticator";
    public static final String MIME_AUTHENTICATOR =
            "vnd.android.cursor.item/it.velranix.authenticator.provider.authenticator";

    /**
     * Codes only need to be distinct from each other and from UriMatcher.NO_MATCH (-1).
     */
    public static final int ID_AUTHENTICATORS = 10;
    public static final int ID_AUTHENTICATOR_BY_ID = 20;
    public static final int ID_AUTHENTICATOR_SEARCH = 30;
    public static final int ID_INSERT_AUTHENTICATOR = 40;
    public static final int ID_DELETE_AUTHENTICATOR = 50;
    public static final int ID_UPDATE_AUTHENTICATOR = 60;

    /**
     * Evaluates to 30000, held as a boxed Long.
     */
    public static final Long DEFAULT_TIME_VALIDITY = 30L*1000;

    /**
     * Builds a fresh matcher on each call for the given authority; unregistered URIs return
     * NO_MATCH. The by-id and delete patterns need a trailing number, while list, search, insert
     * and update take none.
     */
    public static UriMatcher getAuthenticatorUriMatcher(String authority) {
        UriMatcher authMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        authMatcher.addURI(authority, PATH_AUTHENTICATORS, ID_AUTHENTICATORS);
        authMatcher.addURI(authority, PATH_AUTHENTICATOR_BY_ID + "/#",
                ID_AUTHENTICATOR_BY_ID);
        authMatcher.addURI(authority, PATH_AUTHENTICATOR_SEARCH, ID_AUTHENTICATOR_SEARCH);
        authMatcher.addURI(authority, PATH_INSERT_AUTHENTICATOR, ID_INSERT_AUTHENTICATOR);
        authMatcher.addURI(authority, PATH_DELETE_AUTHENTICATOR + "/#",
                ID_DELETE_AUTHENTICATOR);
        authMatcher.addURI(authority, PATH_UPDATE_AUTHENTICATOR, ID_UPDATE_AUTHENTICATOR);

        return authMatcher;
    }


}
