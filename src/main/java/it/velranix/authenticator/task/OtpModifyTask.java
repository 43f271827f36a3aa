/*
 * Saves a new token off the UI thread and then hands it to the authenticator service. The
 * background step rejects a token missing a label or seed and rejects a seed already stored.
 * Otherwise it stamps the creation date, inserts the row through the metadata content provider and
 * copies the new row id back into the token. The result reaches onPostExecute as a plain Object:
 * the saved Token, an exception instance used as a value, or null after an unexpected error. On
 * the UI thread a saved token goes to the service once it connects, and the listener is then
 * notified; any other result shows an error dialog.
 */
package it.velranix.authenticator.task;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import it.velranix.authenticator.R;
import it.velranix.authenticator.exceptions.DuplicatedAuthenticatorException;
import it.velranix.authenticator.exceptions.InvalidAuthenticatorException;
import it.velranix.authenticator.model.Token;
import it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider;
import it.velranix.authenticator.service.AuthenticatorService;

import java.util.Date;

public class OtpModifyTask extends AsyncTask<Token, Void, Object> {

    private final static String LOG_TAG = OtpModifyTask.class.getSimpleName();


    private AuthenticatorService.AuthenticatorServiceBinder serviceBinder = null;

    private Context taskContext;

    protected ProgressDialog dialog = null;

    private ServiceConnection mConnection = null;

    private boolean isBounded;

    /**
     * Called only after the service has received the token, so it must be set before the task
     * finishes for the caller to hear about the save.
     */
    private OnSaveOTPListener listener = null;


    public OtpModifyTask(Context context) {
        super();
        taskContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Token... args) {
        try {
            Token otpAuth = args[0];
            // Both label and seed are required; a missing one yields
            // InvalidAuthenticatorException, which onPostExecute turns into the
            // invalid-authenticator message.
            if (otpAuth.getLabel() != null && otpAuth.getSeed() != null) {

                ContentResolver resolver = taskContext.getContentResolver();

                // Any stored row with the same seed counts as a duplicate; sqlEscapeString quotes
                // the seed so a character such as an apostrophe stays inside the string literal.
                try (Cursor cAuth = resolver.query(AuthenticatorMetadataContentProvider.URI_AUTHENTICATOR_SEARCH, Token.fieldStored(), "seed=" + DatabaseUtils.sqlEscapeString(otpAuth.getSeed()), null, null)) {
                    if (cAuth != null && cAuth.getCount() > 0) {
                        return new DuplicatedAuthenticatorException(otpAuth);
                    }
                }
                otpAuth.setCreationDate(new Date());
                Uri result = taskContext.getContentResolver().insert(AuthenticatorMetadataContentProvider.URI_INSERT_AUTHENTICATOR, otpAuth.getContentValues());
                // The provider returns the new row's Uri, and its last segment is the id, so a Uri
                // ending in /42 gives id 42. A null Uri or a non-numeric segment lands in the
                // catch below, and the task yields null.
                otpAuth.setId(Integer.parseInt(result.getLastPathSegment()));
                return otpAuth;
            }
            else {
                return new InvalidAuthenticatorException(otpAuth);
            }
        } catch(Exception ex) {
            Log.e(LOG_TAG, (ex.getMessage() != null ? ex.getMessage() : ""), ex);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if(dialog != null) {
            dialog.cancel();
        }

        if(result instanceof Token) {

            final Token token = (Token) result;

            if(token.getId() != null) {
                //Binding con AuthenticatorService
                mConnection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        serviceBinder = (AuthenticatorService.AuthenticatorServiceBinder) binder;
                        serviceBinder.insertToken(token);
                        // isBounded is assigned when bindService returns on the UI thread, before
                        // this callback runs there, so unbinding happens only after a successful
                        // bind.
                        if(isBounded) {
                            taskContext.unbindService(mConnection);
                        }
                        if(listener != null) {
                            listener.onSaveOTP();
                        }
                    }

                    public void onServiceDisconnected(ComponentName className) {
                        serviceBinder = null;
                    }

                };

                isBounded = taskContext.bindService(new Intent(taskContext, AuthenticatorService.class), mConnection, Context.BIND_AUTO_CREATE);
            }
        }
        else {
            // A null result from a failed background step matches neither check and shows the
            // dialog with an empty message.
            String msgError = "";
            if(result instanceof DuplicatedAuthenticatorException) {
                msgError = String.format(taskContext.getString(R.string.otp_error_duplicated), ((DuplicatedAuthenticatorException) result).getToken().getLabel());
            }
            else if(result instanceof InvalidAuthenticatorException) {
                msgError = taskContext.getString(R.string.otp_error_invalid_authenticator);
            }
            new AlertDialog.Builder(taskContext, R.style.AlertDialogTheme)
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(msgError)
                    .setNegativeButton(R.string.error_dialog_button, (dialog, which) -> {
                    })
                    .create()
                    .show();
        }

    }

    public void setOnSaveOTPListener(OnSaveOTPListener listener) {
        this.listener = listener;
    }

    public interface OnSaveOTPListener {
        void onSaveOTP();
    }
}
