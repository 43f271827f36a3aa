/*
 * Shows the list of OTP codes and keeps it in step with a bound AuthenticatorService. Each resume
 * without a live binding binds again. When the connection arrives, it reads the tokens from the
 * content provider, passes them to the binder, fills the adapter with the codes the binder
 * returns, and registers a Messenger. Through that Messenger, ServiceHandler pushes later codes
 * into refreshOtpUI. On stop it calls resetTokenSecret, removes the messenger and unbinds.
 * Deleting a token goes through a confirmation dialog and tells the host activity when no tokens
 * remain; the host must implement both listener interfaces.
 */
package it.velranix.authenticator.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.velranix.authenticator.Constants;
import it.velranix.authenticator.R;
import it.velranix.authenticator.activity.EncryptionServiceListener;
import it.velranix.authenticator.activity.UpdateUIFromServiceMessage;
import it.velranix.authenticator.adapter.OtpArrayAdapter;
import it.velranix.authenticator.model.Token;
import it.velranix.authenticator.model.TokenCode;
import it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider;
import it.velranix.authenticator.service.AuthenticatorService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AuthenticatorFragment extends Fragment implements UpdateUIFromServiceMessage, OtpArrayAdapter.OnDeleteItemClickListener {

    public interface OnAddNewOTPIClickListener {
        void onAddNewOTPClickListener();
    }

    private static final String LOG_TAG = "AuthenticatorFragment";
    public static final String TAG = "AuthenticatorFragment";

    private ListView authenticators = null;
    private OtpArrayAdapter oaAdapter = null;
    private ProgressBar progressBarLoading;
    private AuthenticatorService.AuthenticatorServiceBinder serviceBinder = null;
    /**
     * True from the moment bindService returns until doUnbindService succeeds; it does not mean
     * serviceBinder has arrived.
     */
    private boolean isBounded = false;
    private AuthServiceConnection mConnection = null;
    /**
     * stopped and paused only gate the list redraw in refreshOtpUI; codes still get added while
     * either is set.
     */
    private boolean stopped = false;
    private boolean paused = false;

    private OnAddNewOTPIClickListener newOtpClickListener;
    private OnDeleteLastItemClickListener deleteItemListener;
    private OtpArrayAdapter.OnDeleteItemClickListener deleteItemClickListener;
    /**
     * Read from the "id" argument in onCreate; nothing else in this class uses it.
     */
    private int fragmentId = 0;
    private FloatingActionButton fabAddNewOtp = null;

    public AuthenticatorFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Redraws codes that refreshOtpUI added while the fragment was paused but still bound.
        oaAdapter.notifyDataSetChanged();
        // Binds on a resume that follows onStop's unbind, so a fresh connection and messenger are
        // made each time the fragment becomes visible again; a resume after a pause keeps them.
        if (!isBounded) {
            doBindService();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void refreshOtpUI(TokenCode code) {
        if (isBounded) {
            if (code != null) {
                oaAdapter.add(code);
                if (!paused && !stopped) {
                    oaAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment, only the uiUpdater passed in. It
     * acts only on MSG_REFRESH_AUTHENTICATOR and returns true for every message, so all of them
     * count as handled. new Handler() binds to the current thread's looper, which is the looper
     * given here, so the update is reposted on that same thread.
     */
    private static class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper, final UpdateUIFromServiceMessage uiUpdater) {
            super(looper, msg -> {
                if (msg.what == Constants.MSG_REFRESH_AUTHENTICATOR) {
                    Bundle bundle = msg.getData();
                    TokenCode tc =
                            (TokenCode) bundle.getSerializable(Constants.KEY_REFRESH_AUTHENTICATOR);
                    if (tc != null)
                        new Handler().post(() -> uiUpdater.refreshOtpUI(tc));
                }
                return true;
            });
        }
    }

    /**
     * Stores the id under "id" in the arguments, which onCreate later reads.
     */
    public static AuthenticatorFragment newInstance(int id) {
        AuthenticatorFragment f = new AuthenticatorFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both casts must succeed; any failure is rethrown as ClassCastException so attaching to a
        // wrong host fails immediately.
        Activity activity = getActivity();
        try {

            newOtpClickListener = (OnAddNewOTPIClickListener) activity;
            deleteItemListener = (OnDeleteLastItemClickListener) activity;
            // Later handed to the adapter in onCreateView, so delete taps on rows come back to
            // onDeleteItemClick.
            deleteItemClickListener = this;
        } catch (Exception ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAddNewOTPIClickListener, OnSelectOTPIListener, OnDeleteLastItemListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments bundle set by newInstance.
        fragmentId = getArguments().getInt("id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_authenticator, container, false);
        authenticators = v.findViewById(R.id.list_view_available_authenticators);
        progressBarLoading = v.findViewById(R.id.progressBarLoading);

        Activity activity = getActivity();
        // Starts empty; onServiceConnected and refreshOtpUI fill it.
        oaAdapter = new OtpArrayAdapter(activity, new LinkedList<>());
        authenticators.setAdapter(oaAdapter);

        fabAddNewOtp = v.findViewById(R.id.fabAddNewOtp);
        fabAddNewOtp.setOnClickListener(view -> {
            if (newOtpClickListener != null) {
                newOtpClickListener.onAddNewOTPClickListener();

            }
        });

        oaAdapter.setOnDeleteItemClickListener(deleteItemClickListener);
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        // Assumes the host is an AppCompatActivity.
        if (activity != null) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        // Resets the token secret and detaches the messenger while the binder is still usable,
        // then unbinds. A failure in those calls is logged and does not prevent the unbind.
        if (isBounded) {
            try {
                if (serviceBinder != null) {
                    serviceBinder.resetTokenSecret();
                }
                mConnection.disconnectMessenger();
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage() != null ? ex.getMessage() : "", ex);
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        doUnbindService();
    }

    private void doBindService() {
        try {
            // A new Messenger and connection are built for every bind, so onStop's removeMessenger
            // always targets the current one.
            mConnection = new AuthServiceConnection(new Messenger(
                    new ServiceHandler(getActivity().getMainLooper(), this)));

            getActivity().bindService(new Intent(getActivity(),
                    AuthenticatorService.class), mConnection, Context.BIND_AUTO_CREATE);
            // At this point serviceBinder is usually still null because the connection arrives
            // asynchronously, so this call often does nothing; onServiceConnected attaches the
            // messenger instead.
            mConnection.connectMessenger();
            // Set right after bindService returns, not on connect, so isBounded can be true while
            // serviceBinder is still null.
            isBounded = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private void doUnbindService() {
        try {
            if (isBounded) {
                // isBounded is cleared only if unbindService does not throw; otherwise the next
                // onResume skips binding.
                getActivity().unbindService(mConnection);
                isBounded = false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void deleteToken(TokenCode tc) {
        Activity activity = getActivity();
        // Nothing changes until the user confirms. On OK it deletes the provider row first, and
        // only after exactly one row is deleted does it update the service, the list and the host.
        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(R.string.confirm_delete_otp_title)
                .setMessage(getString(R.string.confirm_delete_otp_message, tc.getDescription()))
                .setPositiveButton(R.string.confirm_delete_otp_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = AuthenticatorMetadataContentProvider.URI_DELETE_AUTHENTICATOR;
                        Uri.Builder b = uri.buildUpon();
                        // The token id becomes a trailing path segment, e.g. id 7 gives
                        // URI_DELETE_AUTHENTICATOR/7.
                        b.appendPath(tc.getId() + "");
                        try {
                            // Both checks are needed: isBounded becomes true before the binder
                            // arrives, and serviceBinder is null again after a service disconnect.
                            if (serviceBinder == null || !isBounded) {
                                Toast.makeText(activity, getString(R.string.delete_otp_message_error, tc.getDescription()), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            int r = activity.getContentResolver().delete(b.build(), null, null);
                            // Only a count of exactly one counts as success; 0 or more rows shows
                            // the error toast and leaves the list as it is.
                            if (r == 1) {
                                serviceBinder.deleteToken(tc.getId());
                                oaAdapter.remove(tc);
                                oaAdapter.notifyDataSetChanged();
                                Toast.makeText(activity, getString(R.string.delete_otp_message, tc.getDescription()), Toast.LENGTH_SHORT).show();
                                // Requeries all stored tokens only to learn whether any remain.
                                // Rows that throw TokenUriInvalidException are skipped, so a store
                                // holding only such rows counts as empty.
                                Cursor c = activity.getContentResolver().query(AuthenticatorMetadataContentProvider.URI_AUTHENTICATORS, Token.fieldStored(), null, null, null);
                                List<Token> tokens = new ArrayList<>();
                                if (c != null) {
                                    while (c.moveToNext()) {
                                        try {
                                            tokens.add(Token.readFromCursor(c, ((EncryptionServiceListener) getActivity()).getEncryptionService()));
                                        } catch (Token.TokenUriInvalidException e) {
                                            // ignore
                                        }
                                    }
                                    c.close();
                                }
                                if (tokens.isEmpty()) {
                                    // The host decides what to show once the last token is gone.
                                    deleteItemListener.onDeleteLastItemClick();
                                }
                            } else {
                                Toast.makeText(activity, getString(R.string.delete_otp_message_error, tc.getDescription()), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "", e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton(R.string.confirm_delete_otp_ko, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // skip
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onDeleteItemClick(TokenCode item) {
        deleteToken(item);
    }

    public interface OnDeleteLastItemClickListener {
        void onDeleteLastItemClick();
    }

    /**
     * Inner rather than static so it can set the fragment's serviceBinder, which all other binder
     * calls read.
     */
    private final class AuthServiceConnection implements ServiceConnection {

        /**
         * The messenger this connection registers and later removes; fixed for the life of the
         * connection.
         */
        private Messenger messenger;

        public AuthServiceConnection(Messenger messenger) {
            this.messenger = messenger;
        }

        public void disconnectMessenger() {
            if (serviceBinder != null) {
                serviceBinder.removeMessenger(this.messenger);
            }
        }

        public void connectMessenger() {
            if (serviceBinder != null) {
                serviceBinder.addMessenger(this.messenger);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for the binder object AuthenticatorService returns; it is not a
            // proxy from another process.
            serviceBinder = (AuthenticatorService.AuthenticatorServiceBinder) service;
            serviceBinder.addMessenger(messenger);
            try {
                List<Token> tokens = new ArrayList<>();
                Cursor c = getActivity().getContentResolver().query(AuthenticatorMetadataContentProvider.URI_AUTHENTICATORS, Token.fieldStored(), null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        try {
                            tokens.add(Token.readFromCursor(c, ((EncryptionServiceListener) getActivity()).getEncryptionService()));
                        } catch (Token.TokenUriInvalidException e) {
                            // ignore
                        }
                    }
                    c.close();
                }
                // The service receives the full token list before any code is requested.
                // getTokenCode is then asked per id, and nulls are left out of the list.
                serviceBinder.insertTokenList(tokens);
                List<TokenCode> tokenCodes = new ArrayList<>();
                for (Token token : tokens) {
                    TokenCode t = serviceBinder.getTokenCode(token.getId());
                    if (t != null) {
                        tokenCodes.add(t);
                    }
                }
                // The spinner is hidden once loading finishes, whether or not any codes were
                // found.
                progressBarLoading.setVisibility(View.GONE);
                if (!tokenCodes.isEmpty()) {
                    for (TokenCode tc : tokenCodes) {
                        oaAdapter.add(tc);
                    }
                    oaAdapter.notifyDataSetChanged();
                } else {
                    // With no codes to show, the host is asked straight away to start adding a new
                    // OTP.
                    newOtpClickListener.onAddNewOTPClickListener();
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage() != null ? ex.getMessage() : "", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // isBounded stays true here, which is why deleteToken checks both isBounded and
            // serviceBinder.
            serviceBinder = null;
        }
    }
}
