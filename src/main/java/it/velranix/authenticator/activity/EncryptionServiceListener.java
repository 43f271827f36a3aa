/*
 * Lets a component reach its host's EncryptionService; MainActivity returns its field, which can
 * still be null.
 */
package it.velranix.authenticator.activity;

import it.velranix.authenticator.encryption.EncryptionService;

public interface EncryptionServiceListener {
    EncryptionService getEncryptionService();
}
