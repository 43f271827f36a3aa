/*
 * Attaches a validator to a TextView as a TextWatcher. After each edit it runs validate and either
 * clears the view's error or shows the configured message, with the icon when one is set. A view
 * passed at construction also supplies the validator's context.
 */
package it.velranix.authenticator.validators;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class TextWatcherValidator extends DefaultUiValidator<Editable> implements TextWatcher {

    private TextView tv = null;

    public TextWatcherValidator(int id, TextView tv) {
        super(id, null);
        this.tv = tv;
        if(tv != null) {
            this.setContext(tv.getContext());
        }
    }

    public TextWatcherValidator(int id) {
        this(id, null);
    }

    public TextView getTv() {
        return tv;
    }

    public void setTv(TextView tv) {
        this.tv = tv;
    }

    /**
     * Needs the view and context to be set and, for invalid text, a real message id, because
     * getString on id 0 throws.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        boolean valid = validate(editable);
        if(valid) {
            getTv().setError(null);
        }
        else {
            // Resource ids are positive, so the default 0 means no icon was configured.
            if (idErrorIcon > 0) {
                Drawable icon = getContext().getResources().getDrawable(idErrorIcon);
                // setError draws the icon only within the bounds it already has.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                getTv().setError(getContext().getString(idErrorMessage), icon);
            } else {
                getTv().setError(getContext().getString(idErrorMessage));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public abstract boolean validate(Editable editable);
}
