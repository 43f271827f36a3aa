/*
 * Drives the start-up screens through Robolectric and checks which activity each one starts next
 * and what it leaves in shared preferences. The splash picks privacy, tutorial or the main list
 * from two stored flags. Privacy accept sets the first flag and the tutorial's end button clears
 * the second. So the tests seed those flags with store before building an activity and read them
 * back with stored afterwards. Each started intent is taken with nextStarted, which consumes it,
 * so a test checks starts in the order they happened.
 */
package it.velranix.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.velranix.authenticator.activity.MainActivity;
import it.velranix.authenticator.activity.PrivacyActivity;
import it.velranix.authenticator.activity.SplashActivity;
import it.velranix.authenticator.activity.TutorialActivity;

/**
 * Splash, privacy, tutorial and the menu: the screens before and around the token list.
 */
public class StartTest extends AppTestBase {

    /**
     * Takes the next intent the app was asked to start and removes it from the shadow's queue, so
     * a second call returns the one after it and null once none is left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Each flag lives in its own preferences file whose name is also its key, both the resource's
     * string; commit writes synchronously, so an activity built right after sees the value.
     */
    private void store(int key, boolean value) {
        String name = app.getString(key);
        app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(name, value).commit();
    }

    /**
     * Reads a flag the same way store writes it, giving defaultValue when it was never written.
     */
    private boolean stored(int key, boolean defaultValue) {
        String name = app.getString(key);
        return app.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(name, defaultValue);
    }

    /**
     * Runs the splash, requires it to have finished itself and returns the intent it started.
     */
    private Intent afterSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(2);
        assertTrue(splash.isFinishing());
        return nextStarted();
    }

    @Test
    public void splashWaitsThenOpensPrivacyOnAFreshInstall() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Stops 100 ms short of the configured timeout, when nothing may have started yet; the
        // next 100 ms must bring the privacy screen, since a fresh install has no flag stored.
        idleMillis(app.getResources().getInteger(R.integer.splash_activity_timeout) - 100);
        assertNull(nextStarted());
        idleMillis(100);
        assertEquals(PrivacyActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void splashOpensTheTutorialThenMainOnceEachStepIsDone() {
        // With privacy already seen and the tutorial flag unset, the splash sends to the tutorial
        // marked as first time; once the tutorial flag is stored false too, the same splash goes
        // straight to main.
        store(R.string.preference_showed_privacy, true);
        Intent tutorial = afterSplash();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra(app.getString(R.string.intent_first_time_tutorial), false));

        store(R.string.preference_show_tutorial_key, false);
        assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void privacyAcceptStoresTheFlagAndOpensTheTutorial() {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // The link button opens the full privacy text in a viewer and leaves this screen open,
        // unlike accept below.
        privacy.findViewById(R.id.btn_link_accetta).performClick();
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.link_privacy_completa), link.getDataString());
        assertFalse(privacy.isFinishing());

        privacy.findViewById(R.id.btn_accetta).performClick();
        assertTrue(stored(R.string.preference_showed_privacy, false));
        Intent tutorial = nextStarted();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra(app.getString(R.string.intent_first_time_tutorial), false));
        assertTrue(privacy.isFinishing());

        // With the tutorial already done, accepting privacy skips it and opens main.
        store(R.string.preference_show_tutorial_key, false);
        Robolectric.buildActivity(PrivacyActivity.class).setup().get().findViewById(R.id.btn_accetta).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void firstRunTutorialMovesThroughItsPagesAndEndsOnMain() {
        Intent intent = new Intent(app, TutorialActivity.class)
                .putExtra(app.getString(R.string.intent_first_time_tutorial), true);
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        View back = tutorial.findViewById(R.id.btn_previous);
        View next = tutorial.findViewById(R.id.btn_next);
        View end = tutorial.findViewById(R.id.btn_end);
        assertNull(((Toolbar) tutorial.findViewById(R.id.toolbar)).getNavigationIcon());
        // Back is hidden on the first page and shown on later ones; the page buttons jump straight
        // to an index, page 4 being index 3, the last, where next gives way to end.
        assertEquals(View.INVISIBLE, back.getVisibility());

        next.performClick();
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, back.getVisibility());
        tutorial.findViewById(R.id.btn_how_to_use_page_4).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, end.getVisibility());
        back.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, end.getVisibility());
        tutorial.findViewById(R.id.btn_how_to_use_page_1).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, back.getVisibility());

        // In first-run mode the back key leaves the tutorial open, while the menu-opened tutorial
        // below finishes on it.
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());

        tutorial.findViewById(R.id.btn_how_to_use_page_4).performClick();
        // End on the last page stores the tutorial flag as false, then opens main and closes
        // itself.
        end.performClick();
        assertFalse(stored(R.string.preference_show_tutorial_key, true));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void menuOpensTheTutorialWithBackAndThePrivacyLink() {
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        // From the menu the tutorial intent carries no first-time extra, so the toolbar shows a
        // navigation icon and end just finishes without starting anything.
        shadowOf(main).clickMenuItem(R.id.action_how_to_use);
        Intent intent = nextStarted();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertNotNull(((Toolbar) tutorial.findViewById(R.id.toolbar)).getNavigationIcon());
        tutorial.findViewById(R.id.btn_how_to_use_page_4).performClick();
        tutorial.findViewById(R.id.btn_end).performClick();
        assertNull(nextStarted());
        assertTrue(tutorial.isFinishing());
        // A fresh instance from the same intent checks the back key, since the first one is
        // already finishing.
        Activity again = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());

        shadowOf(main).clickMenuItem(R.id.action_privacy);
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.link_privacy_completa), link.getDataString());
    }
}
