/*
 * Checks the text validators directly through validate. OtpValidator is also checked as a text
 * watcher, which sets or clears the field's inline error.
 */
package it.velranix.authenticator.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.velranix.authenticator.R;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    private static Editable text(String value) {
        return new SpannableStringBuilder(value);
    }

    @Test
    public void blankDescriptionOrSeedGetsTheInlineError() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        OtpValidator seed = new OtpValidator(2, field);
        seed.setIdErrorMessage(R.string.otp_error_seed_invalid_value);
        // Registered as a watcher, the validator runs on each setText and updates the error shown
        // on the field.
        field.addTextChangedListener(seed);

        // Text of spaces only counts as blank and gets the message set above; a seed of letters
        // and digits clears the error back to null.
        field.setText("   ");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.otp_error_seed_invalid_value),
                field.getError().toString());
        field.setText("JBSWY3DPEHPK3PXP");
        assertNull(field.getError());

        OtpValidatorDescription description = new OtpValidatorDescription(1);
        assertFalse(description.validate(text(" \t")));
        assertTrue(description.validate(text("Mail")));
    }

    @Test
    public void numberRangeIsInclusive() {
        NumberRangeTextWatcherValidator range = new NumberRangeTextWatcherValidator(3);
        // Before any bounds are set, 0 is accepted and 1 is not. Once bounds are set, both ends
        // count and a decimal below the minimum fails. Text that is empty, or only a sign or a
        // point, is rejected.
        assertTrue(range.validate(text("0")));
        assertFalse(range.validate(text("1")));
        range.setMinValue(6);
        range.setMaxValue(8);
        assertTrue(range.validate(text("6")));
        assertTrue(range.validate(text("8")));
        assertFalse(range.validate(text("5.9")));
        assertFalse(range.validate(text("9")));
        assertFalse(range.validate(text("")));
        assertFalse(range.validate(text("-")));
        assertFalse(range.validate(text(".")));
    }

    @Test
    public void regularExpressionMustMatchTheWholeText() {
        RegExprTextWatcherValidator hex = new RegExprTextWatcherValidator(4);
        // (?i) makes the match case-insensitive; a space or letters outside a to f make the whole
        // text fail.
        hex.setPattern("(?i)[0-9a-f]*");
        assertTrue(hex.validate(text("3132abCD")));
        assertFalse(hex.validate(text("3132 zz")));
        // setPattern must be called before validate, which otherwise throws.
        assertThrows(NullPointerException.class, () -> new RegExprTextWatcherValidator(5).validate(text("x")));
    }
}
