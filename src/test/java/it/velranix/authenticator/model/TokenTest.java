/*
 * Checks one-time code generation and the two ways a Token is built: from an otpauth URI and from
 * a row of its stored columns. PLAIN turns the stored seed string back into its bytes with no
 * cipher, so codes depend only on seed, algorithm, digits and period. The base32 helper produces
 * the seed form the otpauth schema uses, while pnetotpauth seeds are hex.
 */
package it.velranix.authenticator.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.Uri;

import org.apache.commons.codec.binary.Base32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import it.velranix.authenticator.encryption.EncryptionService;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    /** Seeds shorter than the encrypted form come back from EncryptionServiceImpl as they are. */
    private static final EncryptionService PLAIN = new EncryptionService() {
        @Override
        public byte[] decrypt(String input) {
            return input.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public String encrypt(byte[] input, String seedComposite) {
            throw new UnsupportedOperationException();
        }
    };

    private static final String KEY_SHA1 = "12345678901234567890";

    /**
     * Builds a TOTP token with id 7 and a fixed label; a null algo, digits or period leaves the
     * token's default for it.
     */
    private static Token token(String schema, String seed, String algo, Integer digits, Integer period) {
        return new Token(PLAIN, 7, null, schema, Token.TokenType.TOTP, null, null, null, "alice",
                null, seed, algo, digits, period, null, null);
    }

    private static String base32(String key) {
        return new Base32().encodeToString(key.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void codesMatchTheVectorsOfRfc6238() {
        // Times are in seconds and are multiplied by 1000 below, because generateCode takes
        // milliseconds.
        long[] seconds = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        // Each row holds the algorithm, an ASCII key, then the expected eight-digit code for each
        // time in order; the keys are 20, 32 and 64 bytes, the output sizes of the three hashes,
        // and the algorithm name is accepted in either case.
        String[][] vectors = {
                {"sha1", KEY_SHA1, "94287082", "07081804", "14050471", "89005924", "69279037", "65353130"},
                {"SHA256", "12345678901234567890123456789012",
                        "46119246", "68084774", "67062674", "91819424", "90698825", "77737706"},
                {"sha512", "1234567890123456789012345678901234567890123456789012345678901234",
                        "90693936", "25091201", "99943326", "93441116", "38618901", "47863826"}};
        for (String[] vector : vectors) {
            Token token = token("otpauth", base32(vector[1]), vector[0], 8, null);
            for (int i = 0; i < seconds.length; i++) {
                assertEquals(vector[0] + " at " + seconds[i], vector[i + 2],
                        token.generateCode(seconds[i] * 1000).getCode());
            }
        }
    }

    @Test
    public void defaultsAreSha1SixDigitsAndThirtySeconds() {
        // With no settings, 59000 ms is step 1 of 30 s and leaves 30000 − 29000 = 1000 ms; the six
        // digits are the last six of the eight-digit sha1 code for that step, and getOtp splits
        // them three and three.
        TokenCode code = token("otpauth", base32(KEY_SHA1), null, null, null).generateCode(59000);
        assertEquals("287082", code.getCode());
        assertEquals("287 082", code.getOtp());
        assertEquals(1000, code.getTimeRemains());
        assertEquals(30000, code.getTimeValidity());
        assertEquals(7, code.getId());
    }

    @Test
    public void pnetotpauthSeedsAreHex() {
        String hex = EncodingUtils.UTF8ByteArraytoHexString(KEY_SHA1.getBytes(StandardCharsets.US_ASCII));
        assertEquals("3132333435363738393031323334353637383930", hex);
        assertArrayEquals(KEY_SHA1.getBytes(StandardCharsets.US_ASCII), EncodingUtils.HexStringToUTF8ByteArray(hex));
        // The same key in hex under the pnetotpauth schema gives the same code as in base32 under
        // otpauth.
        assertEquals("94287082", token("pnetotpauth", hex, null, 8, null).generateCode(59000).getCode());
    }

    @Test
    public void uriSurvivesTheTableRoundTrip() throws Exception {
        Token fromUri = new Token(PLAIN, Uri.parse("otpauth://totp/ACME:alice@example.com?secret="
                + base32(KEY_SHA1) + "&issuer=ACME%20Co&algorithm=SHA1&digits=8&period=60"));
        fromUri.setId(3);
        // The row is filled from exactly the columns fieldStored lists, in that order, which is
        // the layout readFromCursor reads.
        ContentValues values = fromUri.getContentValues();
        MatrixCursor cursor = new MatrixCursor(Token.fieldStored());
        Object[] row = new Object[Token.fieldStored().length];
        for (int i = 0; i < row.length; i++) {
            row[i] = values.get(Token.fieldStored()[i]);
        }
        cursor.addRow(row);
        cursor.moveToFirst();
        Token read = Token.readFromCursor(cursor, PLAIN);

        assertEquals(Integer.valueOf(3), read.getId());
        assertEquals("otpauth", read.getSchema());
        assertEquals("alice@example.com", read.getLabel());
        assertEquals(base32(KEY_SHA1), read.getSeed());
        // a period of 60 s: 118 s after the epoch is step 1, as 59 s is with 30 s
        TokenCode code = read.generateCode(118000);
        // The issuer parameter is URL-decoded and goes in front of the label, which keeps only the
        // part after the colon.
        assertEquals("ACME Co (alice@example.com)", code.getDescription());
        assertEquals("94287082", code.getCode());
        assertEquals(60000, code.getTimeValidity());
    }

    @Test
    public void issuerComesFromTheLabelWhenNotGiven() throws Exception {
        Token token = new Token(PLAIN, Uri.parse("otpauth://totp/ACME:bob?secret=" + base32(KEY_SHA1)));
        token.setId(1);
        assertEquals("bob", token.getLabel());
        // With no issuer parameter, the part of the label before the colon is used as the issuer.
        assertEquals("ACME (bob)", token.generateCode(59000).getDescription());
    }

    @Test
    public void unsupportedOrIncompleteTokensAreRefused() {
        String seed = base32(KEY_SHA1);
        // Refused in turn: an hotp type, a missing secret, an empty label and digits that are not
        // a number.
        assertThrows(Token.TokenUriInvalidException.class,
                () -> new Token(PLAIN, Uri.parse("otpauth://hotp/ACME:bob?secret=" + seed + "&counter=1")));
        assertThrows(Token.TokenUriInvalidException.class,
                () -> new Token(PLAIN, Uri.parse("otpauth://totp/ACME:bob?issuer=ACME")));
        assertThrows(Token.TokenUriInvalidException.class,
                () -> new Token(PLAIN, Uri.parse("otpauth://totp/?secret=" + seed)));
        assertThrows(Token.TokenUriInvalidException.class,
                () -> new Token(PLAIN, Uri.parse("otpauth://totp/bob?secret=" + seed + "&digits=six")));

        MatrixCursor hotpRow = new MatrixCursor(Token.fieldStored());
        // One value per stored column, with type HOTP in fourth place; such a row is refused on
        // reading just as an hotp URI is.
        hotpRow.addRow(new Object[]{1, null, "otpauth", "HOTP", null, null, null, "bob", null, seed,
                null, null, null, null, null});
        hotpRow.moveToFirst();
        assertThrows(Token.TokenUriInvalidException.class, () -> Token.readFromCursor(hotpRow, PLAIN));
    }
}
