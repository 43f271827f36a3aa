/*
 * Lets the user add a TOTP token, either one handed in through the fragment arguments (saved as it
 * is) or one built from a typed description and seed. newInstance packs the token and a
 * back-button flag into the arguments, onCreate reads them back, and onCreateView wires validators
 * only for manual entry and immediately clicks the add button when a token was supplied. The add
 * button checks field errors and shows a confirmation; accepting posts saveOtp, which builds the
 * token if needed, hides the inputs and runs an OtpModifyTask. That task reports back through
 * onSaveOTP, which forwards to the host activity, and the host must implement both listener
 * interfaces and EncryptionServiceListener.
 */
package it.velranix.authenticator.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import it.velranix.authenticator.Constants;
import it.velranix.authenticator.R;
import it.velranix.authenticator.activity.EncryptionServiceListener;
import it.velranix.authenticator.model.Token;
import it.velranix.authenticator.service.AuthenticatorService;
import it.velranix.authenticator.task.OtpModifyTask;
import it.velranix.authenticator.utils.OTPUriUtils;
import it.velranix.authenticator.validators.OtpValidator;
import it.velranix.authenticator.validators.OtpValidatorDescription;

/**
 * Acts as its own save listener, so OtpModifyTask completion arrives in onSaveOTP below.
 */
public class AddOtpFragment extends Fragment implements OtpModifyTask.OnSaveOTPListener {

    public static final String TAG = AddOtpFragment.class.getSimpleName();
    private final static String LOG_TAG = AddOtpFragment.class.getSimpleName();
    /**
     * Null means manual entry from the form; non-null means a token from the arguments that is
     * saved without reading the form.
     */
    private Token token = null;

    private OnBackClickListener onBackClickListener;
    private OnAddOtpEventListener otpEventListener;

    /**
     * A fresh task is created on every save, because an AsyncTask instance can be executed only
     * once.
     */
    private OtpModifyTask otpModifyTask = null;
    /**
     * Set to this in onAttach and handed to each new OtpModifyTask.
     */
    private OtpModifyTask.OnSaveOTPListener otpModifyTaskListener;

    private EditText otpDescription = null;
    private EditText otpSeed = null;

    /**
     * Both validators stay null until the manual form is active, either from the start or after a
     * supplied token is declined.
     */
    private OtpValidator otpValidator = null;
    private OtpValidatorDescription otpValidatorDesc = null;

    private AuthenticatorService.AuthenticatorServiceBinder serviceBinder = null;

    private ProgressBar progressBarLoading;

    /**
     * When true, the toolbar gets a back icon that delegates to the activity's
     * OnBackClickListener.
     */
    private boolean isBackEnable = false;

    public static AddOtpFragment newInstance(Token token, boolean isBackEnable) {
        AddOtpFragment addOtpFragment = new AddOtpFragment();
        Bundle args = new Bundle();
        args.putSerializable(Constants.KEY_AUTHENTICATOR, token);
        args.putBoolean(Constants.KEY_IS_BACK_ENABLE, isBackEnable);
        addOtpFragment.setArguments(args);
        return addOtpFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fragment falls back to the manual form with no back navigation.
        Bundle args = getArguments();
        if (args != null) {
            token = (Token) args.getSerializable(Constants.KEY_AUTHENTICATOR);
            isBackEnable = args.getBoolean(Constants.KEY_IS_BACK_ENABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_otp, container, false);

        otpDescription = view.findViewById(R.id.edittext_add_otp_description);
        otpSeed = view.findViewById(R.id.edittext_add_otp_seed);

        progressBarLoading = view.findViewById(R.id.progressBarLoading);
        progressBarLoading.setVisibility(View.GONE);

        RelativeLayout layoutManualEntryArea = view.findViewById(R.id.layout_manual_entry_area);

        // Validators are attached only when no token was supplied, so a supplied token's fields
        // are never checked.
        if (token == null) {
            otpValidatorDesc = new OtpValidatorDescription(1, otpDescription);
            otpValidatorDesc.setIdErrorMessage(R.string.otp_error_description_invalid_value);
            otpDescription.addTextChangedListener(otpValidatorDesc);

            otpValidator = new OtpValidator(2, otpSeed);
            otpValidator.setIdErrorMessage(R.string.otp_error_seed_invalid_value);
            otpSeed.addTextChangedListener(otpValidator);
        }

        Button buttonAdd = view.findViewById(R.id.button_otp_add_new);
        buttonAdd.setOnClickListener(v -> {

            Resources res = getResources();
            final Activity finalAct = getActivity();

            AlertDialog dlg;
            // On the manual form the validators run on the current text first, so a field never
            // typed in gets its error too. Fields without validators never get an error, so a
            // scanned token always reaches the confirmation.
            if (token == null) {
                otpValidatorDesc.afterTextChanged(otpDescription.getText());
                otpValidator.afterTextChanged(otpSeed.getText());
            }
            // A field with an error set blocks the confirmation and shows the error dialog instead.
            if (otpDescription.getError() == null && otpSeed.getError() == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(finalAct, R.style.AlertDialogTheme);

                builder
                        .setTitle(R.string.confirm_insert_otp_title)
                        .setCancelable(false)
                        .setMessage(R.string.confirm_insert_otp_message)
                        .setPositiveButton(R.string.confirm_delete_otp_ok, (dialog, which) -> {
                            // Defers saveOtp to a later turn of this thread's message loop, after
                            // the dialog click callback has returned.
                            new Handler().post(() -> {
                                try {
                                    saveOtp(finalAct, res);
                                } catch (Token.TokenUriInvalidException e) {
                                    // Reached when both the otpauth and the pnetotpauth attempts
                                    // in saveOtp fail.
                                    Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "", e);
                                    new AlertDialog.Builder(finalAct, R.style.AlertDialogTheme).setTitle(R.string.error_insert_otp_title)
                                            .setMessage(R.string.error_insert_otp_message)
                                            .setPositiveButton(R.string.error_insert_otp_close, (dialog1, which1) -> {
                                            })
                                            .create()
                                            .show();
                                }
                            });
                        })
                        .setNegativeButton(R.string.confirm_delete_otp_ko, (dialog, which) -> {
                            // Token da QR-CODE rifiutato: si torna al form di inserimento manuale
                            if (otpValidatorDesc == null || otpValidator == null) {

                                // The validators are null only while a supplied token is shown, so
                                // declining it switches to the manual form; declining on the
                                // manual form does nothing.
                                otpValidatorDesc = new OtpValidatorDescription(1, otpDescription);
                                otpValidatorDesc.setIdErrorMessage(R.string.otp_error_description_invalid_value);
                                otpDescription.addTextChangedListener(otpValidatorDesc);

                                otpValidator = new OtpValidator(2, otpSeed);
                                otpValidator.setIdErrorMessage(R.string.otp_error_seed_invalid_value);
                                otpSeed.addTextChangedListener(otpValidator);

                                // With the token cleared, the next add click runs the validators
                                // and saveOtp builds a new token from the fields.
                                token = null;

                                otpDescription.setText(null);
                                otpSeed.setText(null);
                            }
                        });

                dlg = builder.create();
            } else {
                // Shown instead of the confirmation whenever either field still carries an error.
                dlg = new AlertDialog.Builder(finalAct, R.style.AlertDialogTheme).setTitle(R.string.error_insert_otp_title)
                        .setMessage(R.string.error_insert_otp_message)
                        .setPositiveButton(R.string.error_insert_otp_close, (dialog, which) -> {
                        })
                        .create();
            }
            dlg.show();
        });

        Button buttonScan = view.findViewById(R.id.button_add_qr_otp);
        buttonScan.setOnClickListener(v -> {
            // The activity does the scanning; this fragment only forwards the click.
            if (otpEventListener != null)
                otpEventListener.onScanCodeClick();
        });

        // Se il token arriva dal QR-CODE viene chiesta subito la conferma di inserimento
        if (token != null)
            buttonAdd.performClick();


        ToggleButton btnManualEntryCode = view.findViewById(R.id.btn_manual_entry_code);

        btnManualEntryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE hides the manual area but keeps its layout space, unlike GONE.
                if (btnManualEntryCode.isChecked()) {
                    layoutManualEntryArea.setVisibility(View.VISIBLE);
                } else {
                    layoutManualEntryArea.setVisibility(View.INVISIBLE);
                }
            }
        });

        //Setup toolbar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
        }
        // Without the flag no navigation icon or listener is set, so the toolbar offers no back
        // action.
        if (isBackEnable) {
            toolbar.setNavigationIcon(R.drawable.back);
            toolbar.setNavigationOnClickListener(v -> {
                if (onBackClickListener != null) {
                    onBackClickListener.onBackClick();
                }
            });
        }

        return view;
    }

    private void saveOtp(Activity activity, Resources res) throws Token.TokenUriInvalidException {
        // Se il token è nullo significa che l'utente ha inserito manualmente il token nel form, altrimenti viene salvato
        // quello creato grazie al QR-CODE
        String secret = null;

        // Only the manual path builds a token; a supplied token goes straight to the task.
        if (token == null) {
            otpValidatorDesc.afterTextChanged(otpDescription.getText());
            otpValidator.afterTextChanged(otpSeed.getText());

            try {
                // First attempt uses the otpauth scheme and passes sha512 as the algorithm
                // argument, encrypting the seed with the activity's encryption service.
                secret = OTPUriUtils.encryptSecret("otpauth", otpSeed.getText().toString(), ((EncryptionServiceListener) getActivity()).getEncryptionService());

                token = new Token(((EncryptionServiceListener) getActivity()).getEncryptionService(), null, null, "otpauth", Token.TokenType.TOTP,
                        null, null, null, otpDescription.getText().toString(), null, secret, "sha512", null, null, null, null);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "");
            } finally {
                // Se la generazione "otpauth" non è riuscita si ripiega su "pnetotpauth"
                if (secret == null || token == null) {
                    try {
                        // The fallback repeats the build with the pnetotpauth scheme and a null
                        // algorithm argument.
                        secret = OTPUriUtils.encryptSecret("pnetotpauth", otpSeed.getText().toString(), ((EncryptionServiceListener) getActivity()).getEncryptionService());

                        token = new Token(((EncryptionServiceListener) getActivity()).getEncryptionService(), null, null, "pnetotpauth", Token.TokenType.TOTP,
                                null, null, null, otpDescription.getText().toString(), null, secret, null, null, null, null, null);

                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "");
                        // The caller catches this and shows the insert-error dialog.
                        throw new Token.TokenUriInvalidException();
                    }
                }
            }
        }

        // The task gets the activity, and its completion listener is this fragment.
        otpModifyTask = new OtpModifyTask(activity);
        otpModifyTask.setOnSaveOTPListener(otpModifyTaskListener);

        // While the task runs, the progress bar is shown and the manual area, scan button, toggle
        // and logo are hidden; nothing here makes them visible again.
        progressBarLoading.setVisibility(View.VISIBLE);

        RelativeLayout layoutManualEntryArea = getView().findViewById(R.id.layout_manual_entry_area);
        layoutManualEntryArea.setVisibility(View.INVISIBLE);

        Button buttonQRTop = getView().findViewById(R.id.button_add_qr_otp);
        buttonQRTop.setVisibility(View.INVISIBLE);

        ToggleButton btnManualEntryCode = getView().findViewById(R.id.btn_manual_entry_code);
        btnManualEntryCode.setVisibility(View.INVISIBLE);

        ImageView imgvw_logo = getView().findViewById(R.id.imgvw_logo);
        imgvw_logo.setVisibility(View.INVISIBLE);

        // The delayed post runs the task on the next loop turn; checking for PENDING keeps it from
        // being executed twice, which AsyncTask does not allow.
        new Handler().postDelayed(() -> {
            if (otpModifyTask.getStatus() == null || AsyncTask.Status.PENDING.equals(otpModifyTask.getStatus())) {
                otpModifyTask.execute(token);
            }
        }, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Must be set before any save, since saveOtp passes this field to the task.
        otpModifyTaskListener = this;

        Activity activity = getActivity();
        try {
            // A host that lacks the interface gets a ClassCastException whose message names the
            // missing interface.
            otpEventListener = (OnAddOtpEventListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddOtpEventListener");
        }

        try {
            // Same rule for back navigation: attaching to an activity without OnBackClickListener
            // fails at once.
            onBackClickListener = (OnBackClickListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement OnBackClickListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called by OtpModifyTask once the token is stored; the listener is non-null because onAttach
     * either sets it or throws.
     */
    @Override
    public void onSaveOTP() {
        otpEventListener.onSaveOTP();
    }

    /**
     * Interfaccia per actvity
     */
    public interface OnAddOtpEventListener {
        /**
         * Tells the host that the new token has been stored.
         */
        void onSaveOTP();

        /**
         * Asks the host to start a code scan.
         */
        void onScanCodeClick();
    }
}
