/*
 * Obtainable only through getInstance, which returns a new factory on each call.
 */
package it.velranix.authenticator.validators;

import java.util.concurrent.atomic.AtomicInteger;

public class ValidatorFactory {

    private AtomicInteger validatorIds = new AtomicInteger( -1 );

    private ValidatorFactory() {
    }

    public static ValidatorFactory getInstance() {
        return new ValidatorFactory();
    }

}
