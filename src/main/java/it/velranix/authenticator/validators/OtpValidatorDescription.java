/*
 * Accepts the description field when it holds at least one non-whitespace character, since
 * trimToNull turns blank text into null.
 */
package it.velranix.authenticator.validators;

import android.text.Editable;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

public class OtpValidatorDescription extends TextWatcherValidator {

    public OtpValidatorDescription(int id) {
        super(id, null);
    }

    public OtpValidatorDescription(int id, TextView textView) {
        super(id, textView);
    }

    @Override
    public boolean validate(Editable editable) {
        return (StringUtils.trimToNull(editable.toString()) != null);
    }

}
