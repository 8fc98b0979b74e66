package com.quarirex.sunsilkdiary.gesturedetector;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the focus point (the average of all fingers down) moves between touch events.
 * Fed every event of a gesture, like ScaleGestureDetector.
 */
public class MoveGestureDetector {

    /**
     * onMoveBegin runs on the first finger down; returning false ignores the rest of that gesture.
     * onMove runs on each move; returning false keeps the previous focus, so the next delta
     * includes this one.
     */
    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    private final OnMoveGestureListener listener;
    private final PointF previousFocus = new PointF();
    private final PointF focusDelta = new PointF();
    private boolean inProgress;

    /**
     * The context is taken for the same form as the platform detectors; nothing is read from it.
     */
    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns true, so a touch listener can hand it every event of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setFocus(event, -1, previousFocus);
                focusDelta.set(0, 0);
                inProgress = listener.onMoveBegin(this);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The focus jumps when a finger is added, so measuring starts again from there.
                setFocus(event, -1, previousFocus);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Likewise when one leaves: the focus of the fingers that stay.
                setFocus(event, event.getActionIndex(), previousFocus);
                break;

            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    PointF focus = new PointF();
                    setFocus(event, -1, focus);
                    focusDelta.set(focus.x - previousFocus.x, focus.y - previousFocus.y);
                    if (listener.onMove(this)) {
                        previousFocus.set(focus);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onMoveEnd(this);
                }
                inProgress = false;
                focusDelta.set(0, 0);
                break;
        }
        return true;
    }

    /**
     * Focus movement since the previous event the listener accepted, in the event's coordinates.
     */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    /**
     * Average of the pointers of event, leaving out the pointer at skipIndex (-1 for none).
     */
    private static void setFocus(MotionEvent event, int skipIndex, PointF out) {
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        if (count > 0) {
            out.set(sumX / count, sumY / count);
        }
    }
}
