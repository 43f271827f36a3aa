/*
 * Measures the scan frame with a fixed width and differing height specs, and expects a square
 * taken from the smaller side.
 */
package it.velranix.authenticator.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanWindowFrameLayoutTest {

    @Test
    public void theSmallerSideIsTakenWhateverTheModes() {
        ScanWindowFrameLayout layout = new ScanWindowFrameLayout(RuntimeEnvironment.getApplication());
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(300, layout.getMeasuredWidth());
        assertEquals(300, layout.getMeasuredHeight());
        // An UNSPECIFIED height of 0 is not treated as the smaller side; the square still follows
        // the 300 px width.
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, layout.getMeasuredHeight());
    }
}
