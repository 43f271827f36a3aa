/*
 * Stand-in for the Fotoapparat camera library (not served here; the camera is a device): the view
 * the preview would be drawn in.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
