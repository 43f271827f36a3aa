package it.velranix.authenticator.validators;

/**
 * Interfaccia che definisce l'entità di verifica del dato
 */
public interface Validator<T> {


    /**
     * Esegui la validazione del dominio
     */
    boolean validate(T object);

    /**
     * Identificativo
     */
    int getId();
}
