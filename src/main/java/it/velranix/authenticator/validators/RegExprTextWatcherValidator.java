/*
 * Validates text against a configurable regular expression that must match the whole text.
 */
package it.velranix.authenticator.validators;

import android.text.Editable;
import android.widget.TextView;

import java.util.regex.Pattern;

public class RegExprTextWatcherValidator extends TextWatcherValidator {

    private String pattern = null;

    public RegExprTextWatcherValidator(int id) {
        super(id, null);
    }

    public RegExprTextWatcherValidator(int id, TextView textView) {
        super(id, textView);
    }

    @Override
    public boolean validate(Editable editable) {
        // Pattern.matches needs the entire text to match, so with [0-9]+ "12" passes and "12a"
        // fails. setPattern must be called before the first edit.
        return Pattern.matches(pattern, editable.toString());
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
