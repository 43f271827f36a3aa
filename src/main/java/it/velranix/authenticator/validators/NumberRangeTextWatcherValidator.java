/*
 * Checks that the edited text parses as a number inside an inclusive range; empty or non-numeric
 * text fails.
 */
package it.velranix.authenticator.validators;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.TextView;

public class NumberRangeTextWatcherValidator extends TextWatcherValidator {

    /**
     * Both bounds start at 0, so until they are set only a value equal to zero, such as "0" or
     * "0.0", passes.
     */
    private double minValue = 0;
    private double maxValue = 0;

    public NumberRangeTextWatcherValidator(int id) {
        super(id, null);
    }

    public NumberRangeTextWatcherValidator(int id, TextView tv) {
        super(id, tv);
    }

    @Override
    public boolean validate(Editable editable) {
        String s = editable.toString();
        if(TextUtils.isEmpty(s)) {
            return false;
        }
        // Text that is not a number, for example "-" or ".", fails validation too.
        double value;
        try {
            value = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return false;
        }
        // Bounds are inclusive: with a range of 1 to 10, "10" passes and "10.5" fails.
        return !((minValue > value) || (value > maxValue));
    }


    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }
}
