/*
 * Holds one TOTP token as a row of the authenticator table and turns it into one-time codes. A
 * Token comes from an otpauth-style URI, from a cursor row through readFromCursor, or from the
 * full constructor. It goes back to the table through getContentValues, which uses the same column
 * names as FIELDS. generateCode decrypts the seed through the EncryptionService on first use,
 * keeps the decoded key and derives every later code from it until resetSecret wipes it. The seed
 * field is kept and returned exactly as given; nothing here encrypts it.
 */
package it.velranix.authenticator.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import it.velranix.authenticator.Constants;
import it.velranix.authenticator.db.AuthDbHelper;
import it.velranix.authenticator.encryption.EncryptionService;
import it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider;

/**
 * One OTP token as the Authenticator table stores it, with its seed encrypted by the
 * EncryptionService.
 */
public class Token implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum TokenType {
        TOTP
    }

    public static class TokenUriInvalidException extends Exception {

        private static final long serialVersionUID = 1L;

        public TokenUriInvalidException() {
            super();
        }

        public TokenUriInvalidException(String message) {
            super(message);
        }
    }

    /**
     * Column names in the order queries ask for them; readFromCursor and getContentValues use the
     * same names, so renaming a column means changing it in all three places.
     */
    private static final String[] FIELDS = {"id", "creation_date", "schema", "type", "issuer_ext",
            "issuer_int", "issuer_alt", "label", "label_alt", "seed", "algo", "digits", "period",
            "counter", "image"};

    /**
     * EncryptionServiceImpl's encrypted form is never shorter than this; a shorter seed comes back
     * from decrypt as its plain text.
     */
    private static final int ENCRYPTED_SEED_MIN_LENGTH = 128;

    /**
     * Transient, so a deserialized Token carries neither the service nor the cached key; secret is
     * the decoded HMAC key, filled lazily by generateCode and zeroed by resetSecret.
     */
    private transient EncryptionService encryptionService;
    private transient byte[] secret;

    private Integer id;
    private Date creationDate;
    private String schema;
    private TokenType type;
    private String issuerExt;
    private String issuerInt;
    private String issuerAlt;
    private String label;
    private String labelAlt;
    private String seed;
    private String algo;
    private Integer digits;
    private Integer period;
    private Long counter;
    private String image;

    /**
     * Copies every value as given, without checks; readFromCursor and the tests build tokens this
     * way.
     */
    public Token(EncryptionService encryptionService, Integer id, Date creationDate, String schema,
                 TokenType type, String issuerExt, String issuerInt, String issuerAlt, String label,
                 String labelAlt, String seed, String algo, Integer digits, Integer period,
                 Long counter, String image) {
        this.encryptionService = encryptionService;
        this.id = id;
        this.creationDate = creationDate;
        this.schema = schema;
        this.type = type;
        this.issuerExt = issuerExt;
        this.issuerInt = issuerInt;
        this.issuerAlt = issuerAlt;
        this.label = label;
        this.labelAlt = labelAlt;
        this.seed = seed;
        this.algo = algo;
        this.digits = digits;
        this.period = period;
        this.counter = counter;
        this.image = image;
    }

    /**
     * Reads an otpauth:// or pnetotpauth:// URI whose secret is already encrypted, e.g.
     * otpauth://totp/Issuer:alice?secret=...&amp;issuer=Issuer&amp;algorithm=SHA256&amp;digits=8&amp;period=60
     */
    public Token(EncryptionService encryptionService, Uri uri) throws TokenUriInvalidException {
        this.encryptionService = encryptionService;
        // Only the host "totp" is accepted, in any letter case, and this is checked before
        // anything else is read.
        if (!"totp".equalsIgnoreCase(uri.getHost())) {
            throw new TokenUriInvalidException("Unsupported token type [" + uri.getHost() + "]");
        }
        type = TokenType.TOTP;
        schema = uri.getScheme();
        seed = uri.getQueryParameter("secret");
        // For the path "/Issuer:alice" the leading slash goes, colon is 6, the label becomes
        // "alice" and "Issuer" is the fallback issuer. Without a colon, indexOf gives -1, so
        // substring(0) keeps the whole path as the label.
        String path = StringUtils.removeStart(StringUtils.defaultString(uri.getPath()), "/");
        int colon = path.indexOf(':');
        label = StringUtils.trimToNull(path.substring(colon + 1));
        issuerExt = uri.getQueryParameter("issuer");
        // An issuer query parameter wins over the path prefix; colon > 0 skips an empty prefix
        // such as ":alice".
        if (issuerExt == null && colon > 0) {
            issuerExt = path.substring(0, colon).trim();
        }
        // A blank label, trimmed to null, or a missing secret rejects the URI.
        if (seed == null || label == null) {
            throw new TokenUriInvalidException("Secret or label missing");
        }
        // The algorithm is kept as written and may be null; generateCode then uses SHA1.
        algo = uri.getQueryParameter("algorithm");
        try {
            // Absent digits or period stay null; a value such as "eight" throws
            // NumberFormatException, which is reported as an invalid URI.
            digits = toInteger(uri.getQueryParameter("digits"));
            period = toInteger(uri.getQueryParameter("period"));
        } catch (NumberFormatException e) {
            throw new TokenUriInvalidException(e.getMessage());
        }
    }

    private static Integer toInteger(String value) {
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * The columns a token is queried with.
     */
    public static String[] fieldStored() {
        // A copy, so a caller that changes the array cannot alter the column list every other
        // caller gets.
        return FIELDS.clone();
    }

    public static Token readFromCursor(Cursor cursor, EncryptionService encryptionService)
            throws TokenUriInvalidException {
        // Every runtime failure while reading becomes the checked TokenUriInvalidException, for
        // example a missing column from getColumnIndexOrThrow or a type that names no TokenType.
        try {
            String type = text(cursor, "type");
            // A null type becomes "", so valueOf throws and the row is rejected. "totp" is
            // upper-cased with Locale.ROOT so it matches TOTP whatever the device language.
            // counter is checked for NULL first, so a missing counter stays null.
            return new Token(encryptionService, integer(cursor, "id"),
                    toDate(text(cursor, "creation_date")), text(cursor, "schema"),
                    TokenType.valueOf(type == null ? "" : type.toUpperCase(Locale.ROOT)),
                    text(cursor, "issuer_ext"), text(cursor, "issuer_int"),
                    text(cursor, "issuer_alt"), text(cursor, "label"), text(cursor, "label_alt"),
                    text(cursor, "seed"), text(cursor, "algo"),
                    integer(cursor, "digits"), integer(cursor, "period"),
                    cursor.isNull(cursor.getColumnIndexOrThrow("counter")) ? null
                            : cursor.getLong(cursor.getColumnIndexOrThrow("counter")),
                    text(cursor, "image"));
        } catch (RuntimeException e) {
            throw new TokenUriInvalidException("Unreadable token row: " + e.getMessage());
        }
    }

    /**
     * A NULL column comes back as null rather than as a cursor default.
     */
    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Same rule as text: a NULL column gives null, not 0.
     */
    private static Integer integer(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * A date in another format than the provider's is left out rather than losing the token.
     */
    private static Date toDate(String value) {
        if (value == null) {
            return null;
        }
        // The formatter is one shared object, used by parse here and by format in
        // getContentValues, so both lock on it.
        synchronized (AuthDbHelper.DATE_FORMATTER) {
            try {
                return AuthDbHelper.DATE_FORMATTER.parse(value);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // id and creation_date are left out when they are null. Every other column is put even
        // when null, and so it is written as NULL.
        if (id != null) {
            values.put("id", id);
        }
        if (creationDate != null) {
            synchronized (AuthDbHelper.DATE_FORMATTER) {
                values.put("creation_date", AuthDbHelper.DATE_FORMATTER.format(creationDate));
            }
        }
        values.put("schema", schema);
        values.put("type", type == null ? null : type.toString());
        values.put("issuer_ext", issuerExt);
        values.put("issuer_int", issuerInt);
        values.put("issuer_alt", issuerAlt);
        values.put("label", label);
        values.put("label_alt", labelAlt);
        values.put("seed", seed);
        values.put("algo", algo);
        values.put("digits", digits);
        values.put("period", period);
        values.put("counter", counter);
        values.put("image", image);
        return values;
    }

    /**
     * The RFC 6238 code for the current time. The decrypted key is kept until resetSecret().
     */
    public TokenCode generateCode() {
        return generateCode(System.currentTimeMillis());
    }

    /**
     * Package-private so that a fixed time can be given. Example with period 30 and now = 95000
     * ms: validity is 30000, the counter is 3 and the time remaining is 30000 - 5000 = 25000.
     */
    TokenCode generateCode(long now) {
        // The seed is decrypted and decoded only once; later calls reuse the key until
        // resetSecret.
        if (secret == null) {
            secret = decodeSecret(encryptionService.decrypt(seed));
        }
        // A period in seconds becomes milliseconds (60 gives 60000). A null, zero or negative
        // period falls back to the provider default.
        long validity = period != null && period > 0 ? period * 1000L
                : AuthenticatorMetadataContentProvider.DEFAULT_TIME_VALIDITY;
        int length = digits != null ? digits : Constants.OTP_DEFAULT_DIGIT;
        // algo "sha256" gives "HmacSHA256" and a null algo gives "HmacSHA1"; the same name serves
        // both the Mac and the key spec.
        String mac = "Hmac" + (algo != null ? algo : "sha1").toUpperCase(Locale.ROOT);
        try {
            Mac hmac = Mac.getInstance(mac);
            hmac.init(new SecretKeySpec(secret, mac));
            // The time-step counter is written as 8 big-endian bytes, which is ByteBuffer's
            // default byte order.
            byte[] hash = hmac.doFinal(ByteBuffer.allocate(8).putLong(now / validity).array());
            // The low 4 bits of the last hash byte pick a start from 0 to 15; with a 20-byte SHA1
            // hash, the four bytes read end by index 18.
            int offset = hash[hash.length - 1] & 0xf;
            // Masking the first byte with 0x7f drops the sign bit, so binary is a non-negative
            // 31-bit number.
            long binary = ((hash[offset] & 0x7fL) << 24) | ((hash[offset + 1] & 0xffL) << 16)
                    | ((hash[offset + 2] & 0xffL) << 8) | (hash[offset + 3] & 0xffL);
            // Keeps the last length digits, zero-padded: with 6 digits, binary 1234 becomes
            // "001234".
            String code = String.format(Locale.ROOT, "%0" + length + "d",
                    binary % (long) Math.pow(10, length));
            return new TokenCode(id, code, getDescription(), validity - now % validity, validity);
        } catch (GeneralSecurityException e) {
            // An unknown algorithm name or an unusable key becomes an unchecked exception.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * A seed stored as plain text is hex for "pnetotpauth" and Base32 otherwise; an encrypted one
     * decrypts to the key itself.
     */
    private byte[] decodeSecret(byte[] decrypted) {
        // A null decryption means the seed cannot be turned back into a key.
        if (decrypted == null) {
            throw new IllegalStateException("The seed of token " + id + " does not decrypt");
        }
        // The stored seed's length decides, not the decrypted bytes: a seed of 128 or more
        // characters decrypts straight to the key bytes.
        if (seed.length() >= ENCRYPTED_SEED_MIN_LENGTH) {
            return decrypted;
        }
        // A shorter seed decrypts to text. That text is hex for the pnetotpauth schema and Base32
        // for any other schema, including a null one.
        String plain = new String(decrypted, StandardCharsets.UTF_8);
        return "pnetotpauth".equals(schema) ? EncodingUtils.HexStringToUTF8ByteArray(plain)
                : new Base32().decode(plain);
    }

    public void resetSecret() {
        if (secret != null) {
            // Zeroes the array before dropping it, so the key bytes do not linger there; the next
            // generateCode decrypts again.
            Arrays.fill(secret, (byte) 0);
            secret = null;
        }
    }

    /**
     * Gives issuer and label as "ACME (alice)", or the label alone when there is no issuer.
     */
    private String getDescription() {
        return issuerExt != null ? issuerExt + " (" + label + ")" : label;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getSchema() {
        return schema;
    }

    public String getLabel() {
        return label;
    }

    public String getSeed() {
        return seed;
    }
}
