/*
 * Signals that a Token could not be inserted. The message names its label, so auth must be
 * non-null, and it stays attached.
 */
package it.velranix.authenticator.exceptions;

import it.velranix.authenticator.model.Token;

public class InsertAuthenticatorException extends AuthenticatorException {

    private static final long serialVersionUID = -3550830124921750112L;

    public InsertAuthenticatorException(Token auth) {
        super("Unable to insert authenticator [" + auth.getLabel() + "]");
        token = auth;
    }

}
