/*
 * Applies one of seven orientation codes (0 portrait, 1 landscape, 2 reverse portrait, 3 reverse
 * landscape, 4 sensor portrait, 5 sensor landscape, 6 full sensor) in one of two ways. While
 * locked, a zero-size overlay view is attached through the WindowManager, and rotate changes its
 * screenOrientation. While unlocked, rotate writes the system auto-rotate and user-rotation
 * settings instead. getOrient turns a code into the value each way needs, and the unlocked values
 * depend on the natural orientation stored by getDefaultOrientation, so rotate refreshes it first.
 * One shared instance holds the lock state, the current and previous codes and three pending
 * flags.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

public class RotationHelper {


    /**
     * Created by the first getInstance call and kept for the process; later calls ignore their
     * context argument.
     */
    static RotationHelper instance;
    /**
     * Set by lock after the overlay is added, and cleared by unlock when it is removed.
     */
    boolean locked = false;
    Context context;
    View overlayView;
    WindowManager windowManager;

    /**
     * After any setter call at most one of these is true, because each setter clears the other
     * two. clearPendingRotations clears all three.
     */
    boolean portraitPending = false;
    boolean landscapePending = false;
    boolean sensorPending = false;


    /**
     * Makes the first rotate call lock before applying its code. uninstall sets it back to true
     * after unlocking.
     */
    boolean firstRotation = true;


    /**
     * Code last passed to rotate. The constructor seeds it with 0 or 1 from the display size, and
     * lock uses it for the overlay's starting orientation.
     */
    int currentRotation;
    int previousRotation;

    public RotationHelper(Context context) {
        this.context = context;
        overlayView = new View(context);
        windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (width < height) {
            currentRotation = 0;
        } else {
            currentRotation = 1;
        }
    }

    public static RotationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RotationHelper(context);
        }
        return instance;
    }

    void setPortraitPending(boolean val) {
        portraitPending = val;
        sensorPending = false;
        landscapePending = false;
    }

    boolean isLandscapePending() {
        return landscapePending;
    }

    void setLandscapePending(boolean val) {
        landscapePending = val;
        sensorPending = false;
        portraitPending = false;

    }

    boolean isPortraitPending(){
        return portraitPending;
    }


    void setSensorPending(boolean val){
        sensorPending = val;
        landscapePending = false;
        portraitPending = false;

    }

    boolean isSensorPending(){
        return sensorPending;
    }



    void clearPendingRotations(){
        portraitPending = false;
        landscapePending = false;
        sensorPending = false;
    }


    int getPreviousRotation() {
        return previousRotation;
    }

    /**
     * Natural orientation written by getDefaultOrientation; null until that method first runs.
     */
    Orientation orientation;


    public enum Orientation {
        Landcsape, Portrait
    }


    public void getDefaultOrientation() {
        WindowManager manager = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE));

        Point size = new Point();

        int rotation = manager.getDefaultDisplay().getRotation();
        manager.getDefaultDisplay().getSize(size);

        Log.d("userRotation", "" + rotation);
        Log.d("size", "size.x=" + size.x + " " + "size.y=" + size.y);
        // Work out the device's natural orientation from the current rotation and screen size
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                // At 0 or 180 degrees the reported size is the natural one, and equal sides count
                // as Portrait.
                if (size.x <= size.y) {
                    orientation = Orientation.Portrait;

                } else {
                    orientation = Orientation.Landcsape;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // At 90 or 270 degrees the size is swapped: a device whose natural size is 1080 by
                // 1920 reports 1920 by 1080 here, and x greater than y still gives Portrait.
                if (size.x > size.y) {
                    orientation = Orientation.Portrait;

                } else {
                    orientation = Orientation.Landcsape;
                }
                break;
            // Any other rotation value leaves orientation as it was.
            default:
                break;
        }
    }


    public int getOrient(int orientation, boolean isLocked) {
        // Locked: screen orientation for the overlay; unlocked: value for the system rotation settings
        if (isLocked) {
            switch (orientation) {
                case 0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case 1:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case 2:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case 3:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case 4:
                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                case 5:
                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                case 6:
                    return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            }
        } else {
            // On a natural-landscape device the Surface rotation shifts by a quarter turn:
            // portrait (0) needs ROTATION_270 and landscape (1) needs ROTATION_0. Any other value,
            // including null, uses the mapping below, where codes 0 to 3 map to ROTATION_0, 90,
            // 180 and 270. Codes 4 to 6 return the ActivityInfo constants in every branch.
            if (this.orientation == Orientation.Landcsape) {
                switch (orientation) {
                    case 0:
                        return Surface.ROTATION_270;
                    case 1:
                        return Surface.ROTATION_0;
                    case 2:
                        return Surface.ROTATION_90;
                    case 3:
                        return Surface.ROTATION_180;
                    case 4:
                        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    case 5:
                        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    case 6:
                        return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

                }
            } else {
                switch (orientation) {
                    case 0:
                        return Surface.ROTATION_0;
                    case 1:
                        return Surface.ROTATION_90;
                    case 2:
                        return Surface.ROTATION_180;
                    case 3:
                        return Surface.ROTATION_270;
                    case 4:
                        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    case 5:
                        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    case 6:
                        return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                }
            }
        }
        // Codes outside 0 to 6 fall through to 0, which equals SCREEN_ORIENTATION_LANDSCAPE in
        // locked use and ROTATION_0 in unlocked use.
        return 0;
    }


    /**
     * @return true if lock is successful
     */
    public boolean lock() {
        // Taken from currentRotation so the overlay opens in the current mode.
        int currentRealRotation = getOrient(currentRotation, true);
        // When already locked, nothing changes and false is returned.
        if (!locked) {

            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

            int layoutViewParam;
            // TYPE_APPLICATION_OVERLAY is required from API 26 on; earlier releases use
            // TYPE_SYSTEM_OVERLAY.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                layoutViewParam = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutViewParam = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
            RotationControlViewParam param = new RotationControlViewParam(layoutViewParam, currentRealRotation);
            try {
                windowManager.addView(overlayView, param);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                windowManager.removeViewImmediate(overlayView);
                windowManager.addView(overlayView, param);
            }
            locked = true;
            return true;
        }
        return false;
    }

    /**
     * The natural orientation is refreshed first because the unlocked mapping depends on it. When
     * locked, the already attached overlay gets new params. The sensor codes 4 and 5 lock first.
     * When unlocked, FULL_SENSOR turns auto-rotate on, and anything else turns it off and writes
     * USER_ROTATION. Settings failures are only logged.
     */
    public void rotate(int orient) {
        getDefaultOrientation();
        if (firstRotation) {
            lock();
            firstRotation = false;
        }
        // Sensor portrait and sensor landscape (4, 5) exist only as the overlay's
        // screenOrientation, so they take the lock, as the notification and widget buttons do.
        if (orient == 4 || orient == 5) {
            lock();
        }
        // previousRotation keeps the code being replaced and is readable through
        // getPreviousRotation.
        previousRotation = currentRotation;
        currentRotation = orient;
        // For example, rotate(1) while locked sets the overlay to SCREEN_ORIENTATION_LANDSCAPE.
        // While unlocked on a natural-portrait device, it turns auto-rotate off and writes
        // ROTATION_90 as USER_ROTATION.
        int currentRealRotation = getOrient(currentRotation, locked);
        if (locked) {

            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

            int layoutViewParam;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                layoutViewParam = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutViewParam = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
            RotationControlViewParam param = new RotationControlViewParam(layoutViewParam, currentRealRotation);
            // updateViewLayout needs the overlay to be attached already, which the locked flag
            // reflects.
            windowManager.updateViewLayout(overlayView, param);
        } else {
            try {
                if (currentRealRotation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                } else {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, currentRealRotation);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns to the orientation matching the display size. When locked, unlock runs and
     * firstRotation goes back to true, so the final rotate call locks again before applying the
     * code.
     */
    public void uninstall() {
        if (locked) {
            unlock();
            firstRotation = true;
        }
        int realRotation;
        //get initial rotation
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (width < height) {
            realRotation = 0;
        } else {
            realRotation = 1;
        }

        rotate(realRotation);
    }

    /**
     * @return true if unlock is successful.
     */
    public boolean unlock() {
        if (locked) {
            // Uses the natural orientation from the last getDefaultOrientation call. Code 6 gives
            // FULL_SENSOR, which turns auto-rotate on; other codes become USER_ROTATION with
            // auto-rotate off.
            int currentRealRotation = getOrient(currentRotation, false);
            windowManager.removeViewImmediate(overlayView);
            locked = false;
            try {
                if (currentRealRotation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                } else {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, currentRealRotation);

                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }



}
