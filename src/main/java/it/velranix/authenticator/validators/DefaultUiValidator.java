/*
 * Base for validators that carry a numeric id plus resource ids for the error message, title and
 * icon used when validation fails. The Context is optional at construction and can be set later.
 * Subclasses read the protected resource ids directly and supply validate.
 */
package it.velranix.authenticator.validators;

import android.content.Context;

public abstract class DefaultUiValidator<T> implements Validator<T> {

    /**
     * These resource ids stay 0 until set; TextWatcherValidator reads an icon id of 0 as no icon.
     */
    protected int idErrorMessage;
    protected int idErrorTitle;
    protected int idErrorIcon;

    private int id;

    private Context context = null;

    public DefaultUiValidator(int id, Context context) {
        this.context = context;
        this.id = id;
    }


    public DefaultUiValidator(int id) {
        this(id, null);
    }

    public int getId() {
        return id;
    }


    public int getIdErrorMessage() {
        return idErrorMessage;
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setIdErrorMessage(int idErrorMessage) {
        this.idErrorMessage = idErrorMessage;
    }


    public int getIdErrorTitle() {
        return idErrorTitle;
    }

    public void setIdErrorTitle(int idErrorTitle) {
        this.idErrorTitle = idErrorTitle;
    }

    public int getIdErrorIcon() {
        return idErrorIcon;
    }

    public void setIdErrorIcon(int idErrorIcon) {
        this.idErrorIcon = idErrorIcon;
    }

    @Override
    public abstract boolean validate(T t);
}
