package it.velranix.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * Starts the app the way a device does, with Robolectric as its host: the AndroidKeyStore, a
 * secure screen lock, the launcher intent of the manifest. It lets time pass and follows each
 * activity the app opens, printing which activity and fragment show. Run it with the command in
 * README.md; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed before any activity is built, so the app finds the "AndroidKeyStore" provider
        // by name; install() adds it only once.
        AndroidKeyStoreProvider.install();
        // Robolectric's keyguard reports no secure lock by default; this makes isDeviceSecure()
        // answer true.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Follows at most five activities, and stops earlier when one starts nothing.
        for (int step = 0; step < 5 && intent != null; step++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Ten seconds pass on the app's clock; AsyncTasks work on real threads meanwhile.
            for (int tick = 0; tick < 100; tick++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                // 100 sleeps of 50 ms give the background threads about five seconds of real time.
                Thread.sleep(50);
            }
            System.out.println("showing: " + type.getSimpleName());
            if (activity instanceof FragmentActivity) {
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    System.out.println("  fragment: " + fragment.getClass().getSimpleName());
                }
            }
            // Null when the activity started nothing, which ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
            // An intent with no component cannot be built into an activity here, so following
            // stops.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("opens outside the app: " + intent);
                intent = null;
            }
        }
    }
}
