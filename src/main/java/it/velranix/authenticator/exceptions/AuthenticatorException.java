/*
 * Base checked exception for authenticator errors. Subclasses can attach the Token involved, which
 * getToken returns; otherwise it is null.
 */
package it.velranix.authenticator.exceptions;

import it.velranix.authenticator.model.Token;

public class AuthenticatorException extends Exception {


    private static final long serialVersionUID = -8249919579053861304L;

    /**
     * Set only by subclass constructors; all four constructors here leave it null.
     */
    protected Token token = null;

    public AuthenticatorException() {
        super();
    }

    public AuthenticatorException(String message) {
        super(message);
    }

    public AuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticatorException(Throwable cause) {
        super(cause);
    }

    public Token getToken() {
        return token;
    }


}
