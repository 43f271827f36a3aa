package it.velranix.authenticator.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that stays square, using the smaller of the two measure specs for both sides.
 */
public class ScanWindowFrameLayout extends FrameLayout {

    public ScanWindowFrameLayout(Context context) {
        super(context);
    }

    public ScanWindowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanWindowFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size;
        // Use the spec of the smaller side for both sides so the view is square; a side left
        // unspecified has no size and takes the other one
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec))) {
            size = heightMeasureSpec;
        }
        else {
            size = widthMeasureSpec;
        }
        super.onMeasure(size, size);
    }
}
