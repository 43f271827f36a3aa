/*
 * Single activity that swaps fragments in main_fragment_container between a loading screen, the
 * add-OTP screen, the scan screen and the OTP list. Each resume runs init. If the device has no
 * secure lock screen, init shows the loading fragment and a warning dialog that cannot be
 * dismissed. Otherwise it creates the EncryptionServiceImpl, either at once or one second later
 * behind a loading fragment. When notifyBuild reports success, startFromIntent either opens the
 * add screen from a VIEW link or starts a background loader. The loader counts the stored seeds,
 * re-encrypts any that fail to decrypt, and picks the list screen or the add screen.
 * emptyOtpListFlag survives recreation and decides where back leads.
 */
package it.velranix.authenticator.activity;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Objects;

import it.velranix.authenticator.R;
import it.velranix.authenticator.encryption.EncryptionService;
import it.velranix.authenticator.encryption.EncryptionServiceImpl;
import it.velranix.authenticator.fragment.AddOtpFragment;
import it.velranix.authenticator.fragment.AuthenticatorFragment;
import it.velranix.authenticator.fragment.LoadingFragment;
import it.velranix.authenticator.fragment.OnBackClickListener;
import it.velranix.authenticator.fragment.ScanFragment;
import it.velranix.authenticator.model.Token;
import it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider;
import it.velranix.authenticator.utils.OTPUriUtils;

/**
 * Each fragment callback interface is answered here with a screen swap, so the fragments never
 * replace one another directly.
 */
public class MainActivity extends AppCompatActivity implements AddOtpFragment.OnAddOtpEventListener,
    AuthenticatorFragment.OnAddNewOTPIClickListener, AuthenticatorFragment.OnDeleteLastItemClickListener,
    ScanFragment.OnScanEventListener, EncryptionServiceListener, OnBackClickListener, BuildKeystoreListener {

  private static final String LOG_TAG = MainActivity.class.getSimpleName();

  /**
   * The single live toast; showToast cancels it before showing the next, so messages replace each
   * other instead of queueing.
   */
  private Toast toast;

  /**
   * Kept so startFromIntent does not start a second load while one is pending, and so onStop can
   * cancel it.
   */
  private AsyncTask<Void, Void, Fragment> loader = null;

  /**
   * The lock-screen warning; kept so init and showAlertDeviceUnsecure can dismiss an earlier one
   * before acting.
   */
  private AlertDialog dialog = null;

  /**
   * Starts true and turns false once a save succeeds or the loader finds stored seeds; deleting
   * the last item sets it back to true.
   */
  private boolean emptyOtpListFlag = true;

  /**
   * Null until init builds it; on a first start that happens one second later, and
   * getEncryptionService returns null before then.
   */
  private EncryptionService encryptionService;

  public EncryptionService getEncryptionService() { return encryptionService;}

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saved so that a recreated activity keeps the back-navigation behaviour; onCreate reads it
    // back.
    outState.putBoolean("emptyOtpListFlag", emptyOtpListFlag);
    super.onSaveInstanceState(outState);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Always call the superclass so it can restore the view hierarchy

    if (savedInstanceState != null) {
      // Restore value of members from saved state
      emptyOtpListFlag = savedInstanceState.getBoolean("emptyOtpListFlag");
    }


    // Set up the user interface
    setContentView(R.layout.activity_startup);

  }

  private void showToast(String text) {
    if (toast != null) {
      toast.cancel();
    }
    toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
    toast.show();
  }

  /**
   * Runs on every resume, so returning from the Settings screen repeats the lock check and removes
   * the warning once a lock is set.
   */
  private void init() {
    if (dialog != null && dialog.isShowing()) {
      // A dialog left over from a previous resume is dismissed so the lock check can show a fresh
      // one or clear the screen.
      dialog.dismiss();
    }
    if (!deviceIsSecure()) {
      showAlertIfDeviceIsNotSecure();
      return;
    }
    final FragmentManager supportFragmentManager = getSupportFragmentManager();

    List<Fragment> fragments = supportFragmentManager.getFragments();
    // Example: the first resume adds the loading fragment, so the next resume finds one fragment
    // and builds the service immediately, without a toast.
    if (fragments.size() > 0) {
      encryptionService = new EncryptionServiceImpl(MainActivity.this);
    }
    else{
      FragmentTransaction transaction = supportFragmentManager.beginTransaction();
      transaction.add(R.id.main_fragment_container, LoadingFragment.Companion.newInstance(0,true), LoadingFragment.Companion.getTAG());
      transaction.commit();

      showToast(getResources().getString(R.string.toast_sto_configurando));

      // The Handler is bound to the main thread's looper, so the service is built on that thread
      // one second after this call.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          encryptionService = new EncryptionServiceImpl(MainActivity.this);
        }
      }, 1000);
    }




  }


  /**
   * Replacing the container's content removes any OTP screen from view while the warning is shown.
   */
  private void showAlertIfDeviceIsNotSecure(){
    FragmentManager supportFragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
    transaction.replace(R.id.main_fragment_container, LoadingFragment.Companion.newInstance(0,false), LoadingFragment.Companion.getTAG());
    transaction.commit();
    showAlertDeviceUnsecure();
  }

  /**
   * Before API 23 the lock pattern setting and the keyguard are both checked; without the setting
   * the keyguard alone decides.
   */
  @SuppressWarnings("deprecation")
  private Boolean deviceIsSecure() {
    boolean isDeviceSecure;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      int lockPatternEnable = 0;
      KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
      try {
        // Throws SettingNotFoundException when the setting is absent; the catch then falls back to
        // the keyguard check alone.
        lockPatternEnable = Settings.System.getInt(getContentResolver(), Settings.System.LOCK_PATTERN_ENABLED);
        // Example: pattern setting 0 but a PIN set makes isKeyguardSecure true, so the result is
        // still true.
        isDeviceSecure = (lockPatternEnable > 0);

        if(keyguardManager!= null && keyguardManager.isKeyguardSecure()){
          isDeviceSecure = true;
        }
        return isDeviceSecure;

      } catch (Settings.SettingNotFoundException e) {
        // Without the pattern setting the keyguard still tells whether a PIN or password is set.
        isDeviceSecure = keyguardManager != null && keyguardManager.isKeyguardSecure();
      }
    } else {
      // From API 23, isDeviceSecure covers a PIN, a pattern or a password in one call.
      isDeviceSecure = ((KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE)).isDeviceSecure();
    }

    // Reached only from the catch path and the API 23+ branch, because the try block returns
    // directly.
    if (!isDeviceSecure) {
      Log.e(LOG_TAG, "device is not locked");
    }
    return isDeviceSecure;
  }

  @Override
  public void notifyBuild(Boolean success) {
     // Only an explicit true goes on to choose a screen for the intent the activity currently
     // holds.
     if(success==null || Boolean.FALSE.equals(success))
        showToast(getResources().getString(R.string.toast_keystore_error));

     else
      startFromIntent(getIntent());

  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A link that arrives while the activity is alive is handled straight away with the current
    // encryptionService.
    startFromIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    init();
  }


  /**
   * The VIEW branch runs only when the intent carries data; on success it returns before the
   * loader logic.
   */
  private void startFromIntent(Intent intent) {
    if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
      // The link is taken once: a later resume finds the plain intent and no link.
      setIntent(new Intent(this, MainActivity.class));
      Uri uri = intent.getData();
      if (uri != null) {
        try {
          // The link is rewritten with its secret encrypted by encryptionService, and the
          // rewritten URI is what builds the Token.
          uri = OTPUriUtils.transformUriWithEncryptedSecret(uri.toString(), encryptionService);

          Fragment fragment = AddOtpFragment
              .newInstance(new Token(encryptionService, uri), false);
          replaceFragmentHelper(fragment,
              AddOtpFragment.TAG);
          return;
        } catch (Exception ex) {
          // After a bad link is reported, execution falls through to the normal screen choice
          // below instead of returning.
          ex.printStackTrace();

          FirebaseCrashlytics.getInstance().recordException(ex);

          showToast(getResources().getString(R.string.scan_qr_code_error));
        }
      }
    }
    // When the list, add or scan screen is already shown, the loader is not rerun, so resuming
    // keeps the current screen.
    if (getSupportFragmentManager().findFragmentByTag(AuthenticatorFragment.TAG) != null
        || getSupportFragmentManager().findFragmentByTag(AddOtpFragment.TAG) != null
        || getSupportFragmentManager().findFragmentByTag(ScanFragment.TAG) != null) {
      return;
    }
    // A new task is created only when none exists or the last one has finished, so repeated
    // resumes do not stack loads.
    if (loader == null || loader.getStatus().equals(AsyncTask.Status.FINISHED)) {
      loader = new AsyncTask<Void, Void, Fragment>() {
        // Runs off the main thread; any failure outside the per-row handling returns null, so
        // onPostExecute leaves the screen unchanged.
        @Override
        protected Fragment doInBackground(Void... voids) {
          try {
            ContentResolver contentResolver = getContentResolver();

            Cursor cursor = contentResolver.query(AuthenticatorMetadataContentProvider.URI_AUTHENTICATORS,
                Token.fieldStored(), null, null, null);
            // A null or empty cursor skips the scan and leads to the add screen.
            if (cursor != null && (cursor.getCount() > 0)) {
              int storedSeeds = 0;
              while (cursor.moveToNext()) {
                try {
                  //considero solo gli oggetti Token criptati con il seed
                  Token token = Token.readFromCursor(cursor, null);
                  // Example: three rows, one with an empty seed, give storedSeeds 2, which is
                  // enough to open the list.
                  if (token.getSeed() != null && !token.getSeed().isEmpty()) {
                    storedSeeds++;

                    // Used only as a test of the stored form; the decrypted bytes are not kept.
                    byte[] seed = encryptionService.decrypt(token.getSeed());

                    // A seed that does not decrypt is rewritten in encrypted form, so later reads
                    // can decrypt it; one that cannot be encrypted is kept as it is.
                    if (seed == null) {
                      ContentValues values = new ContentValues();
                      // requireNonNull turns a null encryption result into an exception that the
                      // per-row catch handles, so one bad row does not stop the scan.
                      values.put("seed", Objects.requireNonNull(
                          OTPUriUtils.encryptSecret(token.getSchema(), token.getSeed(), encryptionService)));
                      // The update targets the row by id through the provider's update URI; 1
                      // means exactly that row changed.
                      int update = getContentResolver().update(
                          AuthenticatorMetadataContentProvider.URI_UPDATE_AUTHENTICATOR,
                          values,
                          "id=?",
                          new String[]{token.getId().toString()});
                      if (update == 1) {
                        Log.w(LOG_TAG, "updated seed");
                      }
                    }
                  }
                } catch (Token.TokenUriInvalidException ex) {
                  // Invalid token URIs are only printed, while other row failures are also sent to
                  // Crashlytics.
                  ex.printStackTrace();
                } catch (Exception ex) {
                  FirebaseCrashlytics.getInstance().recordException(ex);
                  ex.printStackTrace();
                }

              }
              // The flag is written from the background thread here; the cursor is closed on this
              // return path and on the path below.
              if (storedSeeds > 0) {
                cursor.close();
                emptyOtpListFlag = false;
                return AuthenticatorFragment.newInstance(1);
              }
            }
            if (cursor != null) {
              cursor.close();
            }
            // Reached with no usable seed or no rows; the add screen opens with false as its
            // second argument.
            return AddOtpFragment.newInstance(null, false);
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage() != null ? e.getMessage() : "", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
          }
        }

        @Override
        protected void onPostExecute(Fragment fragment) {
          super.onPostExecute(fragment);

          // Null comes only from a failed load and keeps whatever fragment is currently shown.
          if (fragment != null) {
            try {

              final String tag;
              // The loader returns only these two types, so anything that is not an AddOtpFragment
              // gets the list tag.
              if (fragment instanceof AddOtpFragment)
                tag = AddOtpFragment.TAG;
              else
                tag = AuthenticatorFragment.TAG;
              replaceFragmentHelper(fragment, tag);
            } catch (Exception ex) {
              ex.printStackTrace();
              Log.e(LOG_TAG, ex.getMessage() != null ? ex.getMessage() : "", ex);
              FirebaseCrashlytics.getInstance().recordException(ex);
            }
          }

        }
      };
      loader.execute();
    }
  }


  /**
   * The only button opens system Settings, or closes the activity when no Settings activity
   * resolves; setCancelable(false) blocks back and outside taps.
   */
  private void showAlertDeviceUnsecure() {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    dialogBuilder.setMessage(R.string.warning_message_lock_phone).setTitle(R.string.warning)
        .setPositiveButton(R.string.button_label_attiva_blocco_schermo, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            if (intent.resolveActivity(getPackageManager()) != null) {
              startActivity(intent);
            } else {
              MainActivity.this.finish();
            }
          }
        });
    // The old dialog is dismissed before the field is overwritten, so at most one warning stays on
    // screen.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    dialog = dialogBuilder.create();
    dialog.setCancelable(false);
    dialog.show();
  }

  @Override
  protected void onStart() {
    super.onStart();

  }

  @Override
  protected void onStop() {
    super.onStop();

    // cancel(true) interrupts the background work, and a cancelled AsyncTask skips onPostExecute,
    // so no fragment swap happens after the stop.
    if (loader != null && !loader.getStatus().equals(AsyncTask.Status.FINISHED))
      loader.cancel(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu items for use in the action bar
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.toolbar_menu, menu);
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both menu items start another activity, and the item is still passed on to the superclass.
    if (item.getItemId() == R.id.action_how_to_use) {

      Intent intent = new Intent(this, TutorialActivity.class);
      startActivity(intent);


    } else if (item.getItemId() == R.id.action_privacy) {

      // The privacy address comes from a string resource and opens in whichever app handles
      // ACTION_VIEW for it.
      final String mUrl = getString(R.string.link_privacy_completa);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(mUrl));
      startActivity(intent);
    }

    return super.onOptionsItemSelected(item);
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
  }


  /**
   * Every screen switch goes through here with no back-stack entry, so back is handled only by
   * manageBack; commitAllowingStateLoss avoids an exception when the loader finishes after the
   * state has been saved.
   */
  private void replaceFragmentHelper(final Fragment fragment, final String tag) {
    final FragmentManager supportFragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
    transaction.disallowAddToBackStack();
    transaction.replace(R.id.main_fragment_container, fragment, tag);
    transaction.commitAllowingStateLoss();

  }

  @Override
  public void onSaveOTP() {
    // The list now has an entry, so back from the add screen will return to the list.
    emptyOtpListFlag = false;
    replaceFragmentHelper(AuthenticatorFragment.newInstance(1), AuthenticatorFragment.TAG);
  }

  @Override
  public void onScanCodeClick() {
    replaceFragmentHelper(ScanFragment.newInstance(), ScanFragment.TAG);
  }

  @Override
  public void onPermissionRequiredListener() {
    // The add screen is shown with the same second argument that back from the scan screen uses.
    replaceFragmentHelper(AddOtpFragment.newInstance(null, !emptyOtpListFlag), AddOtpFragment.TAG);
  }

  @Override
  public void onScanResultSuccess(String result) {
    // If parsing fails, authenticator stays null and the add screen opens empty after the toast.
    Token authenticator = null;
    try {
      Uri uri = OTPUriUtils.transformUriWithEncryptedSecret(result, encryptionService);
      authenticator = new Token(encryptionService, uri);
    } catch (Exception ex) {
      ex.printStackTrace();

      FirebaseCrashlytics.getInstance().recordException(ex);

      showToast(getResources().getString(R.string.scan_qr_code_error));
    }

    replaceFragmentHelper(AddOtpFragment.newInstance(authenticator, !emptyOtpListFlag),
        AddOtpFragment.TAG);

  }

  @Override
  public void onAddNewOTPClickListener() {
    // Reached from the list, so entries exist and true is passed directly.
    replaceFragmentHelper(AddOtpFragment.newInstance(null, true), AddOtpFragment.TAG);
  }

  @Override
  public void onBackPressed() {
    manageBack();
  }

  /**
   * Back from the add screen finishes the activity when the list is empty and opens the list
   * otherwise; back from scan opens the add screen, and back from the list finishes. When only the
   * loading fragment is shown, back does nothing. Example: with an empty list and the add screen
   * shown, back finishes the activity.
   */
  private void manageBack() {
    try {
      final FragmentManager supportFragmentManager = getSupportFragmentManager();
      Fragment fragment = supportFragmentManager.findFragmentByTag(AddOtpFragment.TAG);
      if (fragment != null) {
        if (emptyOtpListFlag) {
          MainActivity.this.finish();
        } else {
          replaceFragmentHelper(AuthenticatorFragment.newInstance(1),
              AuthenticatorFragment.TAG);
        }
      } else if (supportFragmentManager.findFragmentByTag(ScanFragment.TAG) != null) {
        replaceFragmentHelper(
            AddOtpFragment.newInstance(null, !emptyOtpListFlag),
            AddOtpFragment.TAG);

      } else if (supportFragmentManager.findFragmentByTag(AuthenticatorFragment.TAG) != null) {
        MainActivity.this.finish();
      }
    } catch (Exception e) {
      e.printStackTrace();

      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  @Override
  public void onDeleteLastItemClick() {
    // With the last entry gone, the add screen opens with false, and back from it now finishes the
    // activity.
    emptyOtpListFlag = true;
    replaceFragmentHelper(AddOtpFragment.newInstance(null, false), AddOtpFragment.TAG);
  }

  @Override
  public void onBackClick() {
    // A fragment's own back control takes the same path as the system back key.
    onBackPressed();
  }
}
