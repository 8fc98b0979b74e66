/*
 * Shows one user-picked picture inside a frame layout and lets the user pinch, twist and drag it.
 * When the view is built, the fragment loads a chooser fragment into the fragmentChoose container.
 * If slot 0 of the shared SSK placeholder arrays already holds a bitmap, it hands the two image
 * views to setupTouch; otherwise a click on the touch view reveals the chooser. A result with
 * request code 24 stores the freshly cropped bitmap in slot 0 and runs setupTouch again with a
 * fresh holder. setupTouch keeps the picture's transform in a TouchHolder, stored both in the
 * fragment's array and as the touch view's tag, and every touch rebuilds the image matrix from
 * that holder's scale, rotation and focus.
 */
package com.quarirex.sunsilkdiary.frame;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.gesturedetector.MoveGestureDetector;
import com.quarirex.sunsilkdiary.gesturedetector.RotateGestureDetector;
import com.quarirex.sunsilkdiary.util.SSK;

/**
 * Retained across configuration changes, so the touchHolder array outlives the views and carries a
 * picture's transform into the next onCreateView.
 */
public class Frame13 extends Fragment {

    private static final int layoutId = R.layout.frame_13;
    /**
     * Serves both as the request code matched in onActivityResult and as the value written to
     * SSK's currentFrameId.
     */
    private static final int frameId = 24;
    private static final String frameName = "Frame13";

    private ImageView imgTouch1;
    private FrameLayout fragmentFrame;
    private ImageView imgPlaceHolder1;
    /**
     * One slot per picture; index 0 is the only one used here, and the same holder object is also
     * kept as imgTouch1's tag.
     */
    private TouchHolder[] touchHolder = new TouchHolder[1]; //assume total image = 1

    public Frame13() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance alive keeps touchHolder and its matrices through a rotation instead
        // of rebuilding the fit.
        setRetainInstance(true);
    }

    public static Frame13 newInstance() {
        Frame13 thisFragment = new Frame13();
        // Records this frame as current on the shared SSK instance before the fragment is
        // attached; onCreateView writes the same value again.
        SSK.getInstance().currentFrameId = frameId;
        return thisFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 24 is handled; any other request code leaves the frame untouched.
        switch (requestCode) {
            case frameId:
                // Dropping the tag makes setupTouch treat the incoming picture as new, fitting it
                // and reading its own size instead of reusing the previous picture's holder.
                if (imgTouch1.getTag() != null) imgTouch1.setTag(null);
                // A null intent, or one without extras, changes nothing beyond the cleared tag.
                Bundle extras = data != null ? data.getExtras() : null;
                if (extras != null) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    // Clearing the filtered copy makes setupTouch show the raw crop, because it
                    // prefers the filter slot whenever that slot is set.
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);

        SSK.getInstance().setCurrentFrameFragment(this);
        // Any touch that reaches the activity's content root deselects the picture; returning
        // false leaves the event unconsumed.
        getActivity().findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imgTouch1.setSelected(false);
                return false;
            }
        });
        // Taken from the activity rather than the inflated view; its width and height drive the
        // fit and the starting focus in setupTouch.
        fragmentFrame = (FrameLayout) getActivity().findViewById(R.id.fragmentFrame);
        imgPlaceHolder1 = (ImageView) view.findViewById(R.id.imgPlaceHolder1);
        imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
        // A retained holder goes on the new view, so setupTouch keeps the picture's transform.
        imgTouch1.setTag(touchHolder[0]);
        SSK.getInstance().currentFrameId = frameId;
        // Loads a new chooser into the fragmentChoose container each time the view is built; the
        // lines below hide that container if it was left visible.
        SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);
        // With a picture already in slot 0, for example when the view is built again, the touch
        // handling is set up at once; without one, a click opens the chooser.
        if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null)
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        else
            imgTouch1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE)
            getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);

        return view;
    }

    /**
     * Holds the transform of one picture: scale, rotation in degrees, the focus point where the
     * scaled image's centre is placed, the drawable's intrinsic size, and the matrix last applied.
     */
    static class TouchHolder {
        private float mScaleFactor;
        private float mRotationDegrees;
        private float mFocusX;
        private float mFocusY;
        private int mImageWidth;
        private int mImageHeight;
        private Matrix mMatrix;
    }

    /**
     * Shows the bitmap for slot index in targetView, creates or reuses that slot's TouchHolder,
     * and attaches a listener to touchView that feeds four gesture detectors and redraws
     * targetView's matrix; the first branch reposts the call until the frame has a size.
     */
    private void setupTouch(final ImageView touchView, final ImageView targetView, final int resultId, final int index) {
        // Before layout (a view built again, e.g. after the screen turns) the frame's size reads
        // 0, so the setup waits until the frame has been laid out.
        if (fragmentFrame.getWidth() == 0) {
            fragmentFrame.post(new Runnable() {
                @Override
                public void run() {
                    setupTouch(touchView, targetView, resultId, index);
                }
            });
            return;
        }
        // For this slot the filtered bitmap wins over the raw one when both exist.
        if(SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null)
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        else
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);

        // A tag that is set means a holder survived from an earlier call or view, so its scale,
        // rotation and focus are kept.
        boolean newHolder = touchView.getTag() == null;
        if (newHolder) {
            touchHolder[index] = new TouchHolder();
            touchHolder[index].mMatrix = new Matrix();
            // The scale of the fit below, so the first touch keeps the fitted size.
            touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / targetView.getDrawable().getIntrinsicWidth(),
                    (float) fragmentFrame.getHeight() / targetView.getDrawable().getIntrinsicHeight());
            touchHolder[index].mRotationDegrees = 0.f;
            touchHolder[index].mImageWidth = targetView.getDrawable().getIntrinsicWidth();
            touchHolder[index].mImageHeight = targetView.getDrawable().getIntrinsicHeight();

            // Focus starts at the frame's centre in the view's own coordinates, where the fit
            // below centres the image. For example, a frame sized 1080 x 1200 gives (540, 600).
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            // Half the scaled size, which is the scaled image's centre measured from its own
            // top-left corner.
            float mScaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
            float mScaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + mScaledImageCenterX, touchHolder[index].mFocusY - mScaledImageCenterY);

            // Tagging the view lets a later call, or a view rebuilt through onCreateView, find
            // this holder.
            touchView.setTag(touchHolder[index]);
        } else
            touchHolder[index] = (TouchHolder) touchView.getTag();

        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Scale builds up multiplicatively and is clamped to 0.1 to 10; for
                        // instance 9 × 1.5 = 13.5 becomes 10, and 0.12 × 0.5 = 0.06 becomes 0.1.
                        touchHolder[index].mScaleFactor *= detector.getScaleFactor();
                        touchHolder[index].mScaleFactor = Math.max(0.1f, Math.min(touchHolder[index].mScaleFactor, 10.0f));
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                    }
                }
        );

        final RotateGestureDetector mRotateDetector = new RotateGestureDetector(getActivity().getApplicationContext(),
                new RotateGestureDetector.OnRotateGestureListener() {
                    @Override
                    public boolean onRotate(RotateGestureDetector detector) {
                        // The detector's per-event delta is subtracted, accumulating the total
                        // angle that the touch listener applies about the scaled image's centre.
                        touchHolder[index].mRotationDegrees -= detector.getRotationDegreesDelta();
                        return true;
                    }

                    @Override
                    public boolean onRotateBegin(RotateGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onRotateEnd(RotateGestureDetector detector) {
                    }
                }
        );

        final MoveGestureDetector mMoveDetector = new MoveGestureDetector(getActivity().getApplicationContext(),
                new MoveGestureDetector.OnMoveGestureListener() {
                    @Override
                    public boolean onMove(MoveGestureDetector detector) {
                        // Each drag step shifts the focus by the finger movement, so the picture's
                        // centre follows the finger.
                        PointF d = detector.getFocusDelta();
                        touchHolder[index].mFocusX += d.x;
                        touchHolder[index].mFocusY += d.y;
                        return true;
                    }

                    @Override
                    public boolean onMoveBegin(MoveGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onMoveEnd(MoveGestureDetector detector) {
                    }
                }
        );

        // A press marks the touch view selected, which the content root listener clears again, and
        // a long press reveals the chooser so another picture can be picked.
        final GestureDetector mGestureDetector = new GestureDetector(
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        touchView.setSelected(true);
                        return super.onDown(e);
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                    }
                }
        );

        // Fit example: a 2000 × 1000 image in a 1080 × 1200 frame scales by min(0.54, 1.2) = 0.54
        // to 1080 × 540 and moves down by (1200 − 540) / 2 = 330.
        RectF mImageRect = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        RectF mViewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());
        // For a new holder setRectToRect replaces the whole matrix, so the image first appears
        // fit-centred in the frame; a kept holder's matrix shows as the last touch left it. A
        // touch rebuilds it from the holder fields.
        if (newHolder) {
            touchHolder[index].mMatrix.setRectToRect(mImageRect, mViewRect, Matrix.ScaleToFit.CENTER);
        }

        targetView.setImageMatrix(touchHolder[index].mMatrix);
        // Removes the click listener that opened the chooser; from here on a long press does that
        // job.
        touchView.setOnClickListener(null);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records on the shared SSK instance which slot is being touched.
                SSK.getInstance().currentIndex = index;
                // Every event goes to all four detectors, so pinch, rotate and drag can act within
                // the same gesture.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                // Example: a 2000 × 1000 image at scale 0.54 with focus (540, 600) has its centre
                // at (540, 270); the translation (0, 330) puts that centre on the focus, matching
                // the first fit.
                float mScaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
                float mScaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

                // The matrix is rebuilt from zero on each event, so the holder fields are the only
                // state kept; the order is scale, then rotate about the scaled centre, then move
                // that centre onto the focus.
                touchHolder[index].mMatrix.reset();
                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees, mScaledImageCenterX, mScaledImageCenterY);
                touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX - mScaledImageCenterX, touchHolder[index].mFocusY - mScaledImageCenterY);
                targetView.setImageMatrix(touchHolder[index].mMatrix);
                // Returning true consumes the event, so the view keeps receiving the rest of the
                // gesture.
                return true;
            }
        });
    }
}
