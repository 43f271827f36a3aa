/*
 * Signals an invalid Token with a fixed message. No label is read, so even a null token can be
 * attached.
 */
package it.velranix.authenticator.exceptions;

import it.velranix.authenticator.model.Token;

public class InvalidAuthenticatorException extends AuthenticatorException {

    private static final long serialVersionUID = -3550830124921750112L;

    public InvalidAuthenticatorException(Token token) {
        super("Invalid auth object");
        this.token = token;
    }

}
