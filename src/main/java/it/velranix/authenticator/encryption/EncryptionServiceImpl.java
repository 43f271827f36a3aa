/*
 * Keeps secrets encrypted at rest with an RSA key pair held in the Android KeyStore under one
 * alias. The constructor creates that key pair on a background task and reports the result to the
 * hosting activity, so encrypt and decrypt can find the key only after that task has finished.
 * From API 18 both directions use RSA with PKCS#1 padding and Base64 text. Older devices use the
 * AES overloads instead, keyed from the alias bytes. Key creation is serialized on a class-wide
 * lock, failures are recorded to Crashlytics, and the public methods report them as null results.
 */
package it.velranix.authenticator.encryption;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.velranix.authenticator.activity.BuildKeystoreListener;
import it.velranix.authenticator.model.EncodingUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base32;

public final class EncryptionServiceImpl implements EncryptionService {

    private static final String LOG_TAG = EncryptionServiceImpl.class.getSimpleName();

    private static final String ALIAS = "pnetotp";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String CYPHER = "RSA/ECB/PKCS1Padding";

    private static final String ENCODING = "UTF-8";

    private static final String TYPE_RSA = "RSA";
    /**
     * Stored values shorter than this are treated as never encrypted. A 4096-bit RSA ciphertext is
     * 512 bytes, which Base64 turns into 684 characters plus line breaks, far above 128.
     */
    private static final int MAX_SEED_LENGTH = 128;

    /**
     * Static, so two instances building keys at the same time cannot both see the alias missing
     * and both generate a pair.
     */
    private static final Object LOCK = new Object();

    /**
     * Below API 23 this is the KeyPairGeneratorSpec context, and it also receives the build
     * result. It must implement BuildKeystoreListener, or the cast in onPostExecute throws
     * ClassCastException.
     */
    private final Activity context;

    public EncryptionServiceImpl(Activity context) {
        this.context = context;
        // Key creation runs off the main thread. onPostExecute then runs on the main thread and
        // passes createKey's true/false to the activity.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return createKey();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                ((BuildKeystoreListener) context).notifyBuild(result);
            }
        }.execute();
    }

    @Override
    public String encrypt(byte[] input, String seedComposite) {
        if (input == null)
            return null;
        try {
            // From API 18 the RSA path returns Base64 text. Below that, the AES ciphertext bytes
            // are turned into a String with the platform default charset. If the key is missing,
            // getPublicKey throws NullPointerException, and the catch below turns it into null.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? encryptString(input) : new String(encryptString(input, generateKey(ALIAS)));
        } catch (Exception e) {
            // Nothing is returned when encryption fails, so the secret is never stored in clear.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "");
            return null;
        }
    }

    @Override
    public byte[] decrypt(String input) {
        if (input == null)
            return null;

        // Input under 128 characters is handed back as its raw bytes in the platform default
        // charset, so a 32-character string comes back as 32 bytes. Longer input goes to the
        // cipher.
        if (input.length() < MAX_SEED_LENGTH)
            return input.getBytes();

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? decryptString(input) : decryptString(input.getBytes(), generateKey(ALIAS));
    }

    /**
     * Check if the keystore contains a pnetotp key.
     */
    private boolean keyIsPresent(KeyStore keyStore) throws KeyStoreException {
        // Scans the aliases one by one, and only an exact, case-sensitive match counts.
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            if (ALIAS.equals(alias)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Create the keys if necessary.
     */
    private boolean createKey() {
        synchronized (LOCK) {
            try {
                // Create a KeyStore that can access the Android KeyStore.
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE);

                // Load content from the KeyStore
                keyStore.load(null);

                // A pair is generated only when the alias is missing, so later constructions reuse
                // the same pair and values encrypted earlier stay readable.
                if (!keyIsPresent(keyStore)) {
                    Log.w(LOG_TAG, "No key found under alias: " + ALIAS);
                    Log.w(LOG_TAG, "Generating new key...");
                    createKeys();
                }

                // Check for the created key
                if (!keyIsPresent(keyStore)) {
                    // Caught below, so a key that still cannot be found gives false, the same as
                    // any KeyStore failure.
                    throw new IOException("error create alias on keystore");
                }

            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException |
                     InvalidAlgorithmParameterException | NoSuchProviderException e) {
                // Unrecoverable key error
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                return false;
            }
        }

        // Reached both when the key already existed and when it was just generated.
        return true;
    }

    /**
     * RSA with PKCS#1 v1.5 encrypts a single block, so the seed can be at most the modulus length
     * minus 11 bytes. For the 4096-bit key that is 512 − 11 = 501 bytes.
     */
    private String encryptString(byte[] seed) throws Exception {
        PublicKey publicKey = getPublicKey();
        Cipher cipher = Cipher.getInstance(CYPHER);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(seed);
        // For RSA nothing is written until close runs the cipher's final step, so closing has to
        // come before toByteArray.
        cipherOutputStream.close();

        byte[] vals = outputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks, and decryptString decodes with the same flag.
        return Base64.encodeToString(vals, Base64.DEFAULT);
    }

    private byte[] decryptString(String encrypted) {
        try {
            PrivateKey privateKey = getPrivateKey();
            Cipher cipher = Cipher.getInstance(CYPHER);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            // Reverses encryptString: the Base64 text is decoded back to ciphertext, and the
            // stream yields plaintext as it is read.
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encrypted, Base64.DEFAULT)), cipher);

            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Bytes are collected one at a time into a boxed list because the plaintext length is
            // known only once the stream returns -1.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return bytes;
        } catch (Exception e) {
            // Log the error since it shouldn't happen
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        // Any failure ends here with null, including a missing key or a corrupted value, so
        // callers must check the result.
        return null;
    }

    private PrivateKey getPrivateKey() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);

        // The Android KeyStore takes no password, hence null. For a missing alias getKey returns
        // null, and cipher init then fails into decryptString's catch.
        return (PrivateKey) keyStore.getKey(ALIAS, null);
    }

    private PublicKey getPublicKey() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, NullPointerException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);

        // getCertificate returns null for a missing alias, so this line throws
        // NullPointerException, which is why it is declared. encrypt catches it and returns null.
        return keyStore.getCertificate(ALIAS).getPublicKey();
    }

    private void createKeys() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        Calendar start = new GregorianCalendar();
        // Validity starts 24 hours back, so the key already counts as valid right after generation
        // even if the clock is somewhat behind. The end is 25 years ahead.
        start.add(Calendar.HOUR, -24);

        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 25);

        // Naming the KeyStore provider makes the generated pair land inside the Android KeyStore
        // under ALIAS rather than in memory.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(TYPE_RSA, KEYSTORE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The padding and block mode allowed here must match CYPHER, or the KeyStore rejects
            // cipher init in encryptString and decryptString. F4 is the public exponent 65537.
            final AlgorithmParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY) // Key Pair usable to encrypt/decrypt and sign/verify
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512) // Set Digest for hashing
                    .setCertificateSubject(new X500Principal("CN=" + ALIAS))
                    .setCertificateSerialNumber(BigInteger.valueOf(1337))
                    .setCertificateNotBefore(start.getTime()) // Creating a start date
                    .setCertificateNotAfter(end.getTime()) // Creating an end date
                    .setKeyValidityStart(start.getTime())
                    .setKeyValidityEnd(end.getTime())
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1) // Allow RSA padding
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB) // ECB to specify how the key can be used
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(4096, RSAKeyGenParameterSpec.F4))
                    .build();
            keyPairGenerator.initialize(spec);
        } else {
            // The pre-API 23 spec needs a Context and sets no key size, so the provider's default
            // size applies.
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(ALIAS)
                    .setSubject(new X500Principal("CN=" + ALIAS))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setKeyType(TYPE_RSA)
                    .build();
            keyPairGenerator.initialize(spec);
        }
        // Generating the pair also stores it under ALIAS. The returned object is only logged, and
        // later calls fetch the keys from the KeyStore.
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        Log.d(LOG_TAG, "Public Key is: " + keyPair.getPublic().toString());
    }

    /**
     * One-shot AES with PKCS#5 padding pads output to whole 16-byte blocks, so a 20-byte seed
     * becomes 32 bytes. Exceptions propagate up to encrypt.
     */
    private byte[] encryptString(byte[] value, SecretKey sfCurrentKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sfCurrentKey);

        return cipher.doFinal(value);
    }

    /**
     * Counterpart of the AES encryptString. A wrong key or corrupted bytes typically surface as
     * BadPaddingException, which is logged and turned into null.
     */
    private byte[] decryptString(byte[] value, SecretKey sfCurrentKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sfCurrentKey);

            return cipher.doFinal(value);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            // Log the error since it shouldn't happen
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(LOG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        return null;
    }

    private SecretKey generateKey(String secret) {
        // String.getBytes() uses the platform default charset, and those bytes are used as the AES
        // key material as they are.
        return new SecretKeySpec(secret.getBytes(), "AES");
    }

    /**
     * Turns raw secret bytes into a Base32 seed string. For the one matching alias it
     * Base32-encodes, passes the result through EncodingUtils.UTF8ByteArraytoHexString, and
     * Base32-decodes that. Otherwise it Base32-encodes directly.
     */
    private String decodeSecret(String mAliasString, byte[] secret) throws IOException {
        String seed = null;
        // se property ISSUER ha valore 'pnetotpauth' allora ENCODE utilizzando base32 - HEX
        if ("pnetotpauth".equals(mAliasString)) {
            byte[] encode = new Base32().encode(secret);
            seed = new String(new Base32().decode(EncodingUtils.UTF8ByteArraytoHexString(encode)));
        } else {
            seed = new Base32().encodeToString(secret);
        }

        // A result with characters outside the Base32 alphabet is rejected with IOException
        // instead of being returned.
        if (seed != null && !new Base32().isInAlphabet(seed)) {
            throw new IOException("secret non in base32");
        }

        return seed;
    }
}
