/*
 * Contract for turning secret bytes into a stored string and reading them back.
 */
package it.velranix.authenticator.encryption;

public interface EncryptionService {

    public byte[] decrypt(String input);

    public String encrypt(byte[] input, String seedComposite);
}
