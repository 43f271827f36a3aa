/*
 * Runs the token-saving task against a bare AppCompatActivity host and reads the message of the
 * dialog it shows. It checks that tokens missing a label or seed, or reusing a stored seed, are
 * refused with the matching text.
 */
package it.velranix.authenticator.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import it.velranix.authenticator.AppTestBase;
import it.velranix.authenticator.R;
import it.velranix.authenticator.model.Token;

public class OtpModifyTaskTest extends AppTestBase {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * No encryption service is passed; label and seed are the only fields these tests vary.
     */
    private static Token token(String label, String seed) {
        return new Token(null, null, null, "otpauth", Token.TokenType.TOTP, null, null, null, label,
                null, seed, null, null, null, null, null);
    }

    private String errorShownFor(Token token) {
        new OtpModifyTask(activity).execute(token);
        // Running the main looper's pending work delivers the task's result, which opens the error
        // dialog read next.
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void aTokenWithoutLabelOrSeedIsNotStored() {
        assertEquals(activity.getString(R.string.otp_error_invalid_authenticator), errorShownFor(token(null, "SEED")));
        assertEquals(activity.getString(R.string.otp_error_invalid_authenticator), errorShownFor(token("Mail", null)));
    }

    @Test
    public void aSeedAlreadyStoredIsADuplicate() {
        new OtpModifyTask(activity).execute(token("Mail", "SEED"));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.otp_error_duplicated, "Mail again"),
                errorShownFor(token("Mail again", "SEED")));
        // Calling doInBackground directly returns the failure object, whose message must not
        // contain the seed.
        Exception duplicate = (Exception) new OtpModifyTask(activity).doInBackground(token("Mail again", "SEED"));
        assertFalse(duplicate.getMessage().contains("SEED"));
    }
}
