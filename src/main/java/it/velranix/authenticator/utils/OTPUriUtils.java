/*
 * Turns an OTP provisioning URI into one whose secret query parameter holds the encrypted secret.
 * transformUriWithEncryptedSecret reads the plain secret and has encryptSecret decode it to raw
 * bytes. encryptSecret encrypts those bytes, passing the URI scheme to the encryption service, and
 * the URI is then rebuilt around the result. Both methods report bad input by throwing
 * IOException.
 */
package it.velranix.authenticator.utils;

import android.net.Uri;

import it.velranix.authenticator.encryption.EncryptionService;
import it.velranix.authenticator.model.EncodingUtils;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.codec.binary.Base32;

public class OTPUriUtils {

    public static String encryptSecret(String scheme, String secret, EncryptionService encryptionService) throws IOException {
        String secretEncoded;
        // per lo schema "pnetotpauth" il secret arriva in esadecimale
        if("pnetotpauth".equals(scheme)) {
            // Hex input becomes bytes, and the Base32 encode and decode that follow give back
            // those same bytes, so the raw secret is what gets encrypted.
            byte[] tmp = EncodingUtils.HexStringToUTF8ByteArray(secret);
            Base32 base32 = new Base32();
            secretEncoded = new String(base32.encode(tmp));
            return encryptionService.encrypt(base32.decode(secretEncoded), scheme);
        }
        else {
            Base32 base32 = new Base32();
            // isInAlphabet accepts Base32 letters plus padding and whitespace; anything else, such
            // as a hex string containing 0 or 1, is rejected.
            if(base32.isInAlphabet(secret)) {
                return encryptionService.encrypt(base32.decode(secret), scheme);
            }
            else {
                throw new IOException("secret non in base32");
            }
        }
    }

    /**
     * Questo metodo si occupa cambiare l'uri con la valorizzazione del secret criptato.
     */
    public static Uri transformUriWithEncryptedSecret(String uri, EncryptionService encryptionService) throws IOException {

        Uri uri_new = null;
        Uri uriOriginal = Uri.parse(uri);

        String origSecret = uriOriginal.getQueryParameter("secret");

        if (origSecret != null) {
            String encryptedSecret = encryptSecret(uriOriginal.getScheme(), origSecret, encryptionService);
            Uri.Builder builder = new Uri.Builder()
                    .scheme(uriOriginal.getScheme())
                    .path(uriOriginal.getPath())
                    .authority(uriOriginal.getAuthority());
            Set<String> paramsName = uriOriginal.getQueryParameterNames();
            for(String name : paramsName) {
                if(!name.equals("secret")) {
                    builder.appendQueryParameter(name, uriOriginal.getQueryParameter(name));
                }
            }
            builder.appendQueryParameter("secret", encryptedSecret);
            if (encryptedSecret != null) {
                uri_new = builder.build();
            } else {
                throw new IOException("secret encrypted is null");
            }
        } else {
            // raccolgo nomi e lunghezze dei parametri dell'uri per diagnosticare il secret mancante
            StringBuilder sb = new StringBuilder();
            // The message lists each parameter name with the length of its value rather than the
            // value, for example |issuer 4|digits 1|.
            Set<String> paramsName = uriOriginal.getQueryParameterNames();
            for(String s : paramsName) {
                sb.append("|");
                sb.append(s);
                sb.append(" ");
                String tmp = uriOriginal.getQueryParameter(s);
                sb.append(tmp != null ? tmp.length() : "empty");
                sb.append("|");
            }
            throw new IOException("secret on uri is null: " + sb.toString());
        }

        return uri_new;
    }
}
