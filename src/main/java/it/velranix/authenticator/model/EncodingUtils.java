package it.velranix.authenticator.model;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Hex conversions of token seeds: "pnetotpauth" seeds are written in hexadecimal.
 */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * Hex text to the bytes it spells; text that is not hex is an IllegalArgumentException.
     */
    public static byte[] HexStringToUTF8ByteArray(String hex) {
        try {
            // Whitespace around the hex is trimmed first. An odd length or a non-hex character
            // fails in the codec and becomes the IllegalArgumentException, e.g. "ab12" gives
            // {0xab, 0x12}.
            return Hex.decodeHex(hex.trim());
        } catch (DecoderException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String UTF8ByteArraytoHexString(byte[] bytes) {
        // Gives two lowercase hex characters per byte, so a 64-byte key becomes 128 characters.
        return Hex.encodeHexString(bytes);
    }
}
