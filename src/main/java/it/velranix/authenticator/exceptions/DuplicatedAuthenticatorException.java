/*
 * Signals a Token that duplicates an existing one. The message carries its label, getToken returns
 * it, and auth must be non-null.
 */
package it.velranix.authenticator.exceptions;

import it.velranix.authenticator.model.Token;

public class DuplicatedAuthenticatorException extends AuthenticatorException {

    private static final long serialVersionUID = -390500130798705864L;

    public DuplicatedAuthenticatorException(Token auth) {
        super("Duplicated authenticator founded [" + auth.getLabel() + "]");
        token = auth;
    }

}
