/*
 * Validates the secret text field by accepting any text that is not blank.
 */
package it.velranix.authenticator.validators;

import android.text.Editable;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

/**
 * Validatore del campo di testo relativo al secret
 */
public class OtpValidator extends TextWatcherValidator {

    private static final String OTP_PATTERN = "(?i)[0-9a-f]*";
    private static final int OTP_MIN_LENGTH = 16;
    private static final int OTP_MAX_LENGTH = 40;
    private static final int OTP_LEN_MULTI = 8;

    public OtpValidator(int id) {
        super(id, null);
    }

    public OtpValidator(int id, TextView textView) {
        super(id, textView);
    }

    @Override
    public boolean validate(Editable editable) {

        // trimToNull maps empty and whitespace-only text to null, so "  " fails while " ab "
        // passes.
        return (StringUtils.trimToNull(editable.toString()) != null);
    }

}
