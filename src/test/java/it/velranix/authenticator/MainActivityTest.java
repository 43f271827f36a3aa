/*
 * Robolectric tests that drive MainActivity end to end on the device prepared by AppTestBase. They
 * cover the secure-lock checks, creation of the key pair, the list of codes with its countdowns,
 * the service's alarms, sharing and deleting, and adding a token by hand, by QR scan or by an
 * otpauth link. They also cover re-encryption of stored seeds. storeToken puts tokens straight
 * into the provider, and storedTokens with Token.readFromCursor reads them back. Helpers find
 * views inside the fragment shown in the main container, and each UI action is followed by idling
 * so posted work lands first.
 */
package it.velranix.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import androidkeystore.AndroidKeyStoreProvider;
import io.fotoapparat.Fotoapparat;
import io.fotoapparat.preview.Frame;
import it.velranix.authenticator.activity.MainActivity;
import it.velranix.authenticator.adapter.OtpArrayAdapter;
import it.velranix.authenticator.fragment.AddOtpFragment;
import it.velranix.authenticator.fragment.AuthenticatorFragment;
import it.velranix.authenticator.fragment.LoadingFragment;
import it.velranix.authenticator.fragment.ScanFragment;
import it.velranix.authenticator.model.EncodingUtils;
import it.velranix.authenticator.model.Token;
import it.velranix.authenticator.model.TokenCode;
import it.velranix.authenticator.provider.AuthenticatorContentProvider;
import it.velranix.authenticator.provider.AuthenticatorMetadataContentProvider;
import it.velranix.authenticator.view.MultipleColorProgressBar;

public class MainActivityTest extends AppTestBase {

    /**
     * The issuer appears both as the path prefix and as a query parameter; the list later shows it
     * as "ACME (alice)".
     */
    private static final String LINK = "otpauth://totp/ACME:alice?secret=JBFHX9CSUMMI2IFV&issuer=ACME";

    private MainActivity startMain() {
        return startMain(new Intent(app, MainActivity.class));
    }

    /**
     * The caller must close the cursor; the tests do so with try-with-resources.
     */
    private Cursor storedTokens() {
        return app.getContentResolver().query(AuthenticatorMetadataContentProvider.URI_AUTHENTICATORS,
                Token.fieldStored(), null, null, null);
    }

    private void storeToken(String label, String schema, String seed) {
        // Only schema, type, label and seed are set, and the seed goes in as given, unencrypted.
        // id and creation_date are null, so getContentValues leaves them out.
        ContentValues values = new Token(null, null, null, schema, Token.TokenType.TOTP, null, null,
                null, label, null, seed, null, null, null, null, null).getContentValues();
        app.getContentResolver().insert(AuthenticatorMetadataContentProvider.URI_INSERT_AUTHENTICATOR, values);
    }

    /** The app's provider, keeping each cursor it hands out. */
    public static class CursorKeepingProvider extends AuthenticatorContentProvider {
        /**
         * Every cursor the provider returned, in query order, so a test can later check that each
         * one was closed.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    private static ListView list(MainActivity activity) {
        return shown(activity).requireView().findViewById(R.id.list_view_available_authenticators);
    }

    private static View row(MainActivity activity, int position) {
        ListView list = list(activity);
        // getChildAt counts only the rows on screen, so the adapter position is offset by the
        // first visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText(int id) {
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(MainActivity activity, int field, String text) {
        ((EditText) shown(activity).requireView().findViewById(field)).setText(text);
    }

    /**
     * Idles one second after the click, so the resulting screen change or dialog exists before the
     * next assertion.
     */
    private static void click(MainActivity activity, int id) {
        shown(activity).requireView().findViewById(id).performClick();
        idle(1);
    }

    /** An NV21 camera frame showing the QR code of the text. */
    private static Frame qrFrame(String text) throws Exception {
        // The QR code is drawn at the frame size, 240 by 240.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // An NV21 frame holds width*height luminance bytes plus half as many chroma bytes: 57600 +
        // 28800 = 86400.
        byte[] image = new byte[240 * 240 * 3 / 2];
        Arrays.fill(image, (byte) 128);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Only the luminance plane is written: set modules become dark (0) and the rest
                // bright (255). matrix.get takes the column first, then the row.
                image[y * 240 + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return new Frame(240, 240, image);
    }

    @Test
    public void withoutASecureLockTheAlertLeadsToSettings() {
        // Unlike the base setup, the device has no secure lock.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        MainActivity activity = startMain();
        assertTrue(shown(activity) instanceof LoadingFragment);
        AlertDialog alert = latestDialog();
        assertTrue(alert.isShowing());
        assertFalse(shadowOf(alert).isCancelable());
        // While no activity answers ACTION_SETTINGS, YES only ends the activity.
        clickDialog(YES);
        assertTrue(activity.isFinishing());

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        // Once a Settings activity resolves, YES opens it and the activity stays open.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        MainActivity second = startMain();
        clickDialog(YES);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(second).getNextStartedActivity().getAction());
        assertFalse(second.isFinishing());
    }

    @Test
    public void beforeApi23ALockThatIsNoPatternIsSecure() {
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsDeviceSecure(false);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set by reflection and restored in finally, so no later test runs under API
        // 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below API 23 a keyguard reported as secure is enough: no alert appears and setup goes on
        // as usual.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.toast_sto_configurando), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecureDeviceGetsItsKeyPairBuiltBehindTheLoadingScreen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With the alias gone, MainActivity must create the key pair itself.
        keyStore.deleteEntry("pnetotp");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof LoadingFragment);
        assertEquals(app.getString(R.string.toast_sto_configurando), ShadowToast.getTextOfLatestToast());
        // The two seconds let key generation finish; with no tokens stored, the add screen
        // follows.
        idle(2);
        assertTrue(keyStore.containsAlias("pnetotp"));
        assertTrue(shown(activity) instanceof AddOtpFragment);
    }

    @Test
    public void aKeystoreThatFailsIsReported() {
        // Security providers are global to the JVM, so the provider is put back in finally.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        try {
            MainActivity activity = startMain();
            assertEquals(app.getString(R.string.toast_keystore_error), ShadowToast.getTextOfLatestToast());
            assertTrue(shown(activity) instanceof LoadingFragment);
        } finally {
            AndroidKeyStoreProvider.install();
        }
    }

    @Test
    public void withoutTokensTheAddScreenOpensAndBackClosesTheApp() {
        MainActivity activity = startMain();
        assertTrue(shown(activity) instanceof AddOtpFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedTokensOpenTheListWithTheirCodes() {
        // A plain Base32 seed in the otpauth schema.
        storeToken("Mail", "otpauth", "JBFHX9CSUMMI2IFV");
        MainActivity activity = startMain();
        assertTrue(shown(activity) instanceof AuthenticatorFragment);
        assertEquals(1, list(activity).getAdapter().getCount());
        TokenCode code = (TokenCode) list(activity).getAdapter().getItem(0);
        View row = row(activity, 0);
        idle(1);
        assertEquals("Mail", ((TextView) row.findViewById(R.id.otpGenDescription)).getText().toString());
        assertEquals(code.getOtp(), ((TextView) row.findViewById(R.id.otpGen)).getText().toString());
        // Six digits is the code length when the token stores none.
        assertTrue(code.getCode().matches("\\d{6}"));
        // the countdown has run for the seconds the start took
        int seconds = Integer.parseInt(((TextView) row.findViewById(R.id.txtViewTimeCount)).getText().toString());
        assertTrue(seconds >= 0 && seconds * 1000L <= code.getTimeRemains());
    }

    @Test
    public void theListClosesItsCursorsAndBindsOnceAcrossAPause() {
        // Registered under the app's authority, so every query the list makes passes through it.
        CursorKeepingProvider provider = Robolectric.setupContentProvider(CursorKeepingProvider.class,
                AuthenticatorMetadataContentProvider.AUTHENTICATOR_AUTHORITY);
        storeToken("Mail", "otpauth", "JBFHX9CSUMMI2IFV");
        storeToken("Bank", "otpauth", "GEZDGNBVGY3TQOJQ");
        MainActivity activity = startMain();
        row(activity, 0).findViewById(R.id.btnDeleteOtp).performClick();
        clickDialog(YES);
        assertEquals(1, list(activity).getAdapter().getCount());
        // Makes sure the loop below cannot pass with no cursors at all.
        assertFalse(provider.cursors.isEmpty());
        for (Cursor cursor : provider.cursors) {
            assertTrue(cursor.isClosed());
        }
        pauseAndResume();
        // Exactly one connection after pause and resume, so resuming does not bind a second time.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void aRowTakenForAnotherTokenCountsDownThatTokenOnly() {
        MainActivity activity = startMain();
        // frames come only with the clock, so the countdowns run in step with it
        ShadowChoreographer.setPaused(true);
        // A standalone adapter with two codes: Mail with 25000 ms left and Bank with 5000 ms.
        OtpArrayAdapter adapter = new OtpArrayAdapter(activity, new LinkedList<>());
        adapter.add(new TokenCode(1, "123456", "Mail", 25000, 30000));
        adapter.add(new TokenCode(2, "654321", "Bank", 5000, 30000));
        ListView parent = new ListView(activity);
        View row = adapter.getView(0, null, parent);
        // Position 1 reuses the row made for position 0, as ListView recycling does.
        assertSame(row, adapter.getView(1, row, parent));
        // 100 frames of 100 ms move the clock on 10 s. Bank's 5000 ms have run out, so its
        // countdown shows 0, while Mail's would still show 15. The row therefore follows only the
        // token it was last bound to.
        for (int frame = 0; frame < 100; frame++) {
            idleMillis(100);
        }
        assertEquals("0", ((TextView) row.findViewById(R.id.txtViewTimeCount)).getText().toString());
    }

    @Test
    public void theBarWarnsNearTheEndAndTheAlarmPushesTheNextCode() {
        storeToken("Mail", "otpauth", "JBFHX9CSUMMI2IFV");
        MainActivity activity = startMain();
        TokenCode first = (TokenCode) list(activity).getAdapter().getItem(0);
        MultipleColorProgressBar bar = row(activity, 0).findViewById(R.id.otpProgressBar);
        idle(1);
        // Robolectric plays an animator to its end at once: the countdown reaches the warning
        assertTrue(bar.isInWarning());

        // The service has scheduled an alarm for the token on screen; its saved intent carries the
        // action "ALARM_" plus the token id.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("ALARM_" + first.getId(), fired.getAction());
        // Delivering that intent to onStartCommand, as the alarm would, replaces the row with a
        // new code for the same id and schedules the next alarm.
        service.onStartCommand(fired, 0, 1);
        idle(1);
        TokenCode next = (TokenCode) list(activity).getAdapter().getItem(0);
        assertNotSame(first, next);
        assertEquals(first.getId(), next.getId());
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void shareCopiesTheCode() {
        storeToken("Mail", "otpauth", "JBFHX9CSUMMI2IFV");
        MainActivity activity = startMain();
        TokenCode code = (TokenCode) list(activity).getAdapter().getItem(0);
        row(activity, 0).findViewById(R.id.btnShareOtp).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The clipboard receives getCode, the digits without the space that getOtp adds.
        assertEquals(code.getCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.otp_cod_copied_to_clipboard_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheRowAndTheLastOneOpensTheAddScreen() {
        storeToken("Mail", "otpauth", "JBFHX9CSUMMI2IFV");
        storeToken("Bank", "otpauth", "GEZDGNBVGY3TQOJQ");
        MainActivity activity = startMain();
        assertEquals(2, list(activity).getAdapter().getCount());

        row(activity, 0).findViewById(R.id.btnDeleteOtp).performClick();
        // Answering NO leaves both tokens.
        clickDialog(NO);
        assertEquals(2, list(activity).getAdapter().getCount());

        row(activity, 0).findViewById(R.id.btnDeleteOtp).performClick();
        // The first row is Mail, the first token stored; its label fills the confirmation message.
        assertEquals(app.getString(R.string.confirm_delete_otp_message, "Mail"),
                dialogText(android.R.id.message));
        clickDialog(YES);
        assertEquals(app.getString(R.string.delete_otp_message, "Mail"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(activity).getAdapter().getCount());
        // The provider itself now holds one row, not just the adapter.
        try (Cursor cursor = storedTokens()) {
            assertEquals(1, cursor.getCount());
        }
        assertTrue(shown(activity) instanceof AuthenticatorFragment);
        // the service has let it go too: its alarm brings no code back to the list
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Every scheduled alarm is replayed, including any left for Mail.
            service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
        }
        idle(1);
        assertEquals(1, list(activity).getAdapter().getCount());

        row(activity, 0).findViewById(R.id.btnDeleteOtp).performClick();
        clickDialog(YES);
        try (Cursor cursor = storedTokens()) {
            assertEquals(0, cursor.getCount());
        }
        // Deleting the last token switches to the add screen, and back from there ends the app.
        assertTrue(shown(activity) instanceof AddOtpFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addTokenByHandSavesItEncryptedAndOpensTheList() throws Exception {
        MainActivity activity = startMain();
        type(activity, R.id.edittext_add_otp_description, "Mail");
        type(activity, R.id.edittext_add_otp_seed, "JBFHX9CSUMMI2IFV");
        // Clicking add with both fields filled asks for confirmation before saving.
        click(activity, R.id.button_otp_add_new);
        assertEquals(app.getString(R.string.confirm_insert_otp_title), dialogText(androidx.appcompat.R.id.alertTitle));
        clickDialog(YES);
        idle(1);

        assertTrue(shown(activity) instanceof AuthenticatorFragment);
        assertEquals(1, list(activity).getAdapter().getCount());
        try (Cursor cursor = storedTokens()) {
            assertTrue(cursor.moveToFirst());
            Token token = Token.readFromCursor(cursor, activity.getEncryptionService());
            assertEquals("Mail", token.getLabel());
            // The stored seed is not the typed text.
            assertNotEquals("JBFHX9CSUMMI2IFV", token.getSeed());
            assertEquals("Hello!\u00de\u00ad\u00be\u00ef",
                    new String(activity.getEncryptionService().decrypt(token.getSeed()), "ISO-8859-1"));
        }
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void aSeedThatCannotBeEncryptedIsNotStored() throws Exception {
        MainActivity activity = startMain();
        // The key pair is removed after startup, so encrypting the new seed fails when it is
        // saved.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry("pnetotp");
        type(activity, R.id.edittext_add_otp_description, "Mail");
        type(activity, R.id.edittext_add_otp_seed, "JBFHX9CSUMMI2IFV");
        click(activity, R.id.button_otp_add_new);
        clickDialog(YES);
        idle(1);
        // An error dialog comes up instead of a save, and no row is written.
        assertEquals(app.getString(R.string.error_insert_otp_title), dialogText(androidx.appcompat.R.id.alertTitle));
        try (Cursor cursor = storedTokens()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void anUntouchedFieldShowsItsErrorAndAddShowsTheErrorDialog() {
        MainActivity activity = startMain();
        type(activity, R.id.edittext_add_otp_description, "Mail");
        click(activity, R.id.button_otp_add_new);
        // The seed field was never filled, so it carries the invalid-value error and the add
        // attempt ends in the error dialog.
        EditText seed = shown(activity).requireView().findViewById(R.id.edittext_add_otp_seed);
        assertEquals(app.getString(R.string.otp_error_seed_invalid_value), seed.getError().toString());
        assertEquals(app.getString(R.string.error_insert_otp_title), dialogText(androidx.appcompat.R.id.alertTitle));
        clickDialog(YES);
        try (Cursor cursor = storedTokens()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void aScannedCodeOpensTheAddScreenWaitingForConfirmation() throws Exception {
        // Both permissions are granted up front, so the scan screen survives the pause and resume
        // that a permission prompt causes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startMain();
        click(activity, R.id.button_add_qr_otp);
        assertTrue(shown(activity) instanceof ScanFragment);
        pauseAndResume();
        assertTrue(shown(activity) instanceof ScanFragment);

        // A frame of zero bytes holds no QR code, so the scan screen stays.
        Fotoapparat.showFrame(new Frame(240, 240, new byte[240 * 240 * 3 / 2]));
        idle(1);
        assertTrue(shown(activity) instanceof ScanFragment);

        // A frame showing LINK's QR code is decoded and broadcast, and the add screen opens with
        // the confirm dialog.
        Fotoapparat.showFrame(qrFrame(LINK));
        idle(1);
        assertTrue(shown(activity) instanceof AddOtpFragment);
        assertTrue(latestDialog().isShowing());
        assertEquals(app.getString(R.string.confirm_insert_otp_title), dialogText(androidx.appcompat.R.id.alertTitle));

        // Refusing leaves the description empty and marked with an error.
        clickDialog(NO);
        EditText description = shown(activity).requireView().findViewById(R.id.edittext_add_otp_description);
        assertEquals("", description.getText().toString());
        assertNotNull(description.getError());
    }

    @Test
    public void aDeniedPermissionReturnsToTheAddScreen() {
        MainActivity activity = startMain();
        click(activity, R.id.button_add_qr_otp);
        ScanFragment scan = (ScanFragment) shown(activity);
        // The result is delivered directly, with both permissions denied.
        scan.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle(1);
        assertEquals(app.getString(R.string.camera_permissione_required), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof AddOtpFragment);
    }

    @Test
    public void anOtpauthLinkOpensTheAddScreenForItsToken() {
        // The link arrives as an ACTION_VIEW intent at startup.
        MainActivity activity = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertTrue(shown(activity) instanceof AddOtpFragment);
        // YES in the confirm dialog saves the token and opens the list.
        clickDialog(YES);
        idle(1);
        assertTrue(shown(activity) instanceof AuthenticatorFragment);
        TokenCode code = (TokenCode) list(activity).getAdapter().getItem(0);
        assertEquals("ACME (alice)", code.getDescription());

        // After pause and resume, the latest dialog is still the one already answered and the
        // provider still holds one row, so the link is not handled a second time.
        AlertDialog confirmed = latestDialog();
        pauseAndResume();
        assertTrue(shown(activity) instanceof AuthenticatorFragment);
        assertSame(confirmed, latestDialog());
        try (Cursor cursor = storedTokens()) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void aLinkWithoutSecretToastsAndStartsAsUsual() {
        // Without a secret the URI is rejected: a toast appears, the usual add screen opens and no
        // dialog is shown.
        MainActivity activity = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/ACME:alice?issuer=ACME")));
        assertEquals(app.getString(R.string.scan_qr_code_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof AddOtpFragment);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theScanArrowReturnsToAddAndBackGoesToListAndOut() {
        storeToken("Mail", "otpauth", "JBFHX9CSUMMI2IFV");
        MainActivity activity = startMain();
        // The add screen is opened from the list here, and back returns to the list at the end.
        click(activity, R.id.fabAddNewOtp);
        assertTrue(shown(activity) instanceof AddOtpFragment);
        click(activity, R.id.button_add_qr_otp);
        assertTrue(shown(activity) instanceof ScanFragment);
        Toolbar toolbar = shown(activity).requireView().findViewById(R.id.toolbar);
        View arrow = null;
        // The toolbar's navigation arrow is an ImageButton child; the loop keeps the last one
        // found.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                arrow = toolbar.getChildAt(i);
            }
        }
        assertNotNull(arrow);
        arrow.performClick();
        idle(1);
        assertTrue(shown(activity) instanceof AddOtpFragment);
        // Back from the add screen returns to the list, and back from the list finishes the app.
        activity.onBackPressed();
        idle(1);
        assertTrue(shown(activity) instanceof AuthenticatorFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSeedThatDoesNotDecryptIsStoredAgainEncrypted() throws Exception {
        // a 64-byte key in hex: long enough to be taken for an encrypted seed
        byte[] key = new byte[64];
        Arrays.fill(key, (byte) 0x31);
        // 64 bytes give 128 hex characters, exactly the length Token treats as already encrypted.
        String hex = EncodingUtils.UTF8ByteArraytoHexString(key);
        // Stored under the pnetotpauth schema, whose plain seeds are hex.
        storeToken("Old", "pnetotpauth", hex);
        MainActivity activity = startMain();
        try (Cursor cursor = storedTokens()) {
            assertTrue(cursor.moveToFirst());
            // No encryption service is needed just to read the seed.
            String seed = Token.readFromCursor(cursor, null).getSeed();
            // Startup has rewritten the seed: the stored hex is gone, and the new value decrypts
            // to the original 64 key bytes.
            assertNotEquals(hex, seed);
            assertTrue(Arrays.equals(key, activity.getEncryptionService().decrypt(seed)));
        }
        assertEquals(1, list(activity).getAdapter().getCount());
    }
}
