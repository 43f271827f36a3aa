/*
 * Shared Robolectric setup for the app tests. Before each test it installs a software
 * AndroidKeyStore provider, marks the device secure, makes AsyncTasks run inline and registers a
 * live AuthenticatorService as the answer to bindService. Subclasses then start MainActivity and
 * drive it through the helpers. The helpers move the paused main looper on by fixed amounts, so
 * posted work has run before a test asserts.
 */
package it.velranix.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

import androidkeystore.AndroidKeyStoreProvider;
import it.velranix.authenticator.activity.MainActivity;
import it.velranix.authenticator.service.AuthenticatorService;

/**
 * What the device does around the app: its AndroidKeyStore, a secure lock, the binding of
 * AuthenticatorService; AsyncTasks run at once so each step can be followed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected AuthenticatorService service;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // Installed before anything starts, because without this provider the app reports a
        // keystore error.
        AndroidKeyStoreProvider.install();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The same service instance answers the activity's bind, so a test can call
        // service.onStartCommand and see the effect in the list on screen.
        service = Robolectric.setupService(AuthenticatorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AuthenticatorService.class),
                service.onBind(new Intent(app, AuthenticatorService.class)));
    }

    protected MainActivity startMain(Intent intent) {
        // setup() runs create, start and resume; the two idle seconds let startup work posted to
        // the main looper finish.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(2);
        return controller.get();
    }

    /** Leaves the app and comes back, as a permission prompt does. */
    protected void pauseAndResume() {
        controller.pause().resume();
        idle(2);
    }

    protected static void idle(int seconds) {
        // seconds * 1000L is computed as a long.
        idleMillis(seconds * 1000L);
    }

    protected static void idleMillis(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected static Fragment shown(MainActivity activity) {
        // The fragment currently in the main container, which is the screen a test asserts on.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    protected static void clickDialog(int which) {
        // Takes the most recent dialog, presses YES or NO on it, then idles one second so its
        // effects have run.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        idle(1);
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
