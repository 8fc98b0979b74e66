package com.quarirex.sunsilkdiary.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quarirex.sunsilkdiary.gesturedetector.MoveGestureDetector;
import com.quarirex.sunsilkdiary.gesturedetector.RotateGestureDetector;

/**
 * The sticker layer of the create screen, made in code and added to R.id.fragmentSticker, which it
 * fills. Each sticker is one child ImageView, added in the centre; while touch is enabled a sticker
 * under the finger moves, scales and rotates, and a long press removes it. Touches that hit no
 * sticker, and all touches while touch is disabled, pass to the views below.
 */
public class StickerView extends FrameLayout {

    private boolean touchEnable;
    private View activeSticker;

    private final ScaleGestureDetector scaleDetector;
    private final RotateGestureDetector rotateDetector;
    private final MoveGestureDetector moveDetector;
    private final GestureDetector gestureDetector;

    public StickerView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Kept within 0.1..10 like the frames' pictures.
                float scale = activeSticker.getScaleX() * detector.getScaleFactor();
                scale = Math.max(0.1f, Math.min(scale, 10.f));
                activeSticker.setScaleX(scale);
                activeSticker.setScaleY(scale);
                return true;
            }
        });

        rotateDetector = new RotateGestureDetector(context, new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                // Same sign as the frames: subtracting the delta turns with the fingers.
                activeSticker.setRotation(activeSticker.getRotation() - detector.getRotationDegreesDelta());
                return true;
            }

            @Override
            public boolean onRotateBegin(RotateGestureDetector detector) {
                return true;
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector) {
            }
        });

        moveDetector = new MoveGestureDetector(context, new MoveGestureDetector.OnMoveGestureListener() {
            @Override
            public boolean onMove(MoveGestureDetector detector) {
                PointF d = detector.getFocusDelta();
                activeSticker.setX(activeSticker.getX() + d.x);
                activeSticker.setY(activeSticker.getY() + d.y);
                return true;
            }

            @Override
            public boolean onMoveBegin(MoveGestureDetector detector) {
                return true;
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector) {
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (activeSticker != null) {
                    removeView(activeSticker);
                    activeSticker = null;
                }
            }
        });
    }

    /**
     * Adds the drawable as a new sticker at its own size in the centre of this view, on top of the
     * others.
     */
    public void addImage(int drawableId) {
        ImageView sticker = new ImageView(getContext());
        sticker.setImageResource(drawableId);
        addView(sticker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * With false, stickers stay where they are and every touch passes through to the views below.
     */
    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
        if (!touchEnable) {
            activeSticker = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only a gesture that starts on a sticker is taken; otherwise the next view gets it.
            activeSticker = findStickerAt(event.getX(), event.getY());
            if (activeSticker == null) {
                return false;
            }
        }
        if (activeSticker == null) {
            return false;
        }

        // The gesture detector goes first, since a long press may remove the active sticker.
        gestureDetector.onTouchEvent(event);
        if (activeSticker != null) {
            scaleDetector.onTouchEvent(event);
            rotateDetector.onTouchEvent(event);
            moveDetector.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            activeSticker = null;
        }
        return true;
    }

    /**
     * The topmost sticker whose moved, scaled and rotated image covers the point, or null.
     */
    private View findStickerAt(float x, float y) {
        Matrix inverse = new Matrix();
        float[] point = new float[2];
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            point[0] = x - child.getLeft();
            point[1] = y - child.getTop();
            // The child's matrix holds its translation, scale and rotation around its pivot.
            if (child.getMatrix().invert(inverse)) {
                inverse.mapPoints(point);
                if (point[0] >= 0 && point[0] < child.getWidth() && point[1] >= 0 && point[1] < child.getHeight()) {
                    return child;
                }
            }
        }
        return null;
    }
}
