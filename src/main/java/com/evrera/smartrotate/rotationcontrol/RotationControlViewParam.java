/*
 * Builds layout parameters for a zero-by-zero, unfocusable, translucent overlay window at the top,
 * whose screenOrientation is the given orientation.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class RotationControlViewParam extends WindowManager.LayoutParams {

    public RotationControlViewParam(int layout,int orientation) {
        super(0, 0, layout, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        gravity = Gravity.TOP;
        screenOrientation = orientation;
    }
}
