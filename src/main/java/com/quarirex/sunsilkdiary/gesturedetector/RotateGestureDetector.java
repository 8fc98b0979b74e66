package com.quarirex.sunsilkdiary.gesturedetector;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports how far the line between the first two fingers turns between touch events. A rotation
 * lasts while at least two fingers are down.
 */
public class RotateGestureDetector {

    /**
     * onRotateBegin runs when the second finger comes down; returning false ignores that rotation.
     * onRotate runs on each move; returning false keeps the previous angle, so the next delta
     * includes this one.
     */
    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener listener;
    private float previousAngle;
    private float rotationDegreesDelta;
    private boolean inProgress;

    /**
     * The context is taken for the same form as the platform detectors; nothing is read from it.
     */
    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns true, so a touch listener can hand it every event of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    // A third finger restarts the measure from the line of the first two.
                    previousAngle = angle(event, -1);
                    rotationDegreesDelta = 0;
                    if (!inProgress) {
                        inProgress = listener.onRotateBegin(this);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    float angle = angle(event, -1);
                    rotationDegreesDelta = normalize(previousAngle - angle);
                    if (listener.onRotate(this)) {
                        previousAngle = angle;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (inProgress) {
                    if (event.getPointerCount() - 1 >= 2) {
                        previousAngle = angle(event, event.getActionIndex());
                    } else {
                        listener.onRotateEnd(this);
                        inProgress = false;
                    }
                }
                rotationDegreesDelta = 0;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onRotateEnd(this);
                }
                inProgress = false;
                rotationDegreesDelta = 0;
                break;
        }
        return true;
    }

    /**
     * Degrees the line turned since the previous event the listener accepted: the previous angle
     * minus the current one, in -180..180. On screen (y pointing down) a clockwise twist gives a
     * negative delta, so callers subtract it from their rotation to turn with the fingers.
     */
    public float getRotationDegreesDelta() {
        return rotationDegreesDelta;
    }

    /**
     * Angle in degrees of the line from the first to the second pointer, leaving out the pointer
     * at skipIndex (-1 for none).
     */
    private static float angle(MotionEvent event, int skipIndex) {
        int first = -1, second = -1;
        for (int i = 0; i < event.getPointerCount() && second < 0; i++) {
            if (i == skipIndex) {
                continue;
            }
            if (first < 0) {
                first = i;
            } else {
                second = i;
            }
        }
        double dx = event.getX(second) - event.getX(first);
        double dy = event.getY(second) - event.getY(first);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private static float normalize(float degrees) {
        while (degrees > 180) {
            degrees -= 360;
        }
        while (degrees <= -180) {
            degrees += 360;
        }
        return degrees;
    }
}
