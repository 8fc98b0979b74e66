/*
 * Places a single chosen picture in a frame and turns pinches, twists and drags on it into an
 * image matrix. Building the view installs a chooser fragment in the fragmentChoose container and
 * either calls setupTouch, when slot 0 of the shared SSK bitmap arrays is filled, or makes a click
 * on the touch view show the chooser. A result carrying request code 25 puts the newly cropped
 * bitmap into slot 0, clears the old holder and calls setupTouch again. The per-picture transform
 * lives in a TouchHolder that sits in the fragment's array and on the touch view's tag. Each touch
 * event recomputes the matrix from that holder.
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
 * Kept alive across configuration changes, so the touchHolder array survives view rebuilding and
 * hands the last transform to the new views.
 */
public class Frame14 extends Fragment {

    private static final int layoutId = R.layout.frame_14;
    /**
     * Used both as the request code checked in onActivityResult and as the current frame id
     * written to SSK.
     */
    private static final int frameId = 25;
    private static final String frameName = "Frame14";

    private ImageView imgTouch1;
    private FrameLayout fragmentFrame;
    private ImageView imgPlaceHolder1;
    /**
     * Indexed by picture slot; only slot 0 is used, and its holder doubles as imgTouch1's tag.
     */
    private TouchHolder[] touchHolder = new TouchHolder[1]; //assume total image = 1

    public Frame14() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps each holder's scale, rotation and focus when the screen
        // turns.
        setRetainInstance(true);
    }

    public static Frame14 newInstance() {
        Frame14 thisFragment = new Frame14();
        // Marks this frame as current on the shared SSK instance before attachment; onCreateView
        // sets it again.
        SSK.getInstance().currentFrameId = frameId;
        return thisFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any request code other than 25 are ignored.
        switch (requestCode) {
            case frameId:
                // With no tag, setupTouch builds a new holder for the incoming bitmap, so its size
                // and fit come from that bitmap, not the previous one.
                if (imgTouch1.getTag() != null) imgTouch1.setTag(null);
                // Nothing more happens when the intent is null or carries no extras.
                Bundle extras = data != null ? data.getExtras() : null;
                if (extras != null) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    // setupTouch shows the filter slot when it is set, so clearing it makes the
                    // new crop appear.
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
        // Touches that reach the activity's content root clear the picture's selection; returning
        // false lets the event carry on.
        getActivity().findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imgTouch1.setSelected(false);
                return false;
            }
        });
        // Looked up in the activity, not the inflated layout; its size sets the fit and the
        // starting focus.
        fragmentFrame = (FrameLayout) getActivity().findViewById(R.id.fragmentFrame);
        imgPlaceHolder1 = (ImageView) view.findViewById(R.id.imgPlaceHolder1);
        imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
        // A retained holder goes on the new view, so setupTouch keeps the picture's transform.
        imgTouch1.setTag(touchHolder[0]);
        SSK.getInstance().currentFrameId = frameId;
        // A fresh chooser replaces whatever was in fragmentChoose on each build; the check below
        // hides the container if it is still showing.
        SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);
        // A filled slot 0 goes straight to touch setup; an empty one waits for a click that shows
        // the chooser.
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
     * Per-picture transform state: accumulated scale and rotation, the focus point for the scaled
     * image's centre, the drawable's intrinsic size and the matrix applied to the image view.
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
     * Puts the slot's bitmap into targetView, finds or creates its TouchHolder, and installs a
     * touch listener on touchView that runs four detectors and reapplies the matrix; the call
     * reposts itself while the frame still measures zero wide.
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
        // The filtered bitmap is shown in place of the raw one whenever the filter slot is filled.
        if(SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null)
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        else
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);

        // A tag still set means a holder was carried over, so its scale, rotation and focus stay
        // as they were.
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

            // The starting focus is the frame's centre in the view's own coordinates, where the
            // fit below centres the image. A frame measuring 1080 x 1200 gives (540, 600).
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            // Half the scaled width and height, the scaled image's centre relative to its top-left
            // corner.
            float mScaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
            float mScaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + mScaledImageCenterX, touchHolder[index].mFocusY - mScaledImageCenterY);

            // The tag is how a later call or a rebuilt view reaches this same holder.
            touchView.setTag(touchHolder[index]);
        } else
            touchHolder[index] = (TouchHolder) touchView.getTag();

        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The scale is multiplied by each step's factor and then held between 0.1
                        // and 10; 8 × 1.5 = 12 is cut to 10, and 0.15 × 0.5 = 0.075 is raised to
                        // 0.1.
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
                        // Subtracting each delta keeps a running angle, applied by the touch
                        // listener around the scaled image's centre.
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
                        // The focus moves by the finger's movement on each step, dragging the
                        // picture's centre along.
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

        // A press selects the touch view and a long press shows the chooser for picking another
        // picture.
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

        // With CENTER, a 1000 × 2000 image in a 1080 × 1200 frame scales by min(1.08, 0.6) = 0.6
        // to 600 × 1200 and shifts right by (1080 − 600) / 2 = 240.
        RectF mImageRect = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        RectF mViewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());
        // For a new holder this overwrites the matrix built above with a fit-centre mapping into
        // the frame, which lasts until the first touch rebuilds it. A kept holder's matrix shows
        // as the last touch left it.
        if (newHolder) {
            touchHolder[index].mMatrix.setRectToRect(mImageRect, mViewRect, Matrix.ScaleToFit.CENTER);
        }

        targetView.setImageMatrix(touchHolder[index].mMatrix);
        // The chooser-opening click listener goes away; a long press now opens the chooser.
        touchView.setOnClickListener(null);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tells the shared SSK instance which slot is under the finger.
                SSK.getInstance().currentIndex = index;
                // All four detectors see every event, so scaling, rotating and moving combine
                // freely.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                // Example: a 1000 × 2000 image at scale 0.6 has its centre at (300, 600); with
                // focus (540, 600) the translation is (240, 0), the same placement the fit gave.
                float mScaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
                float mScaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

                // Starting from identity each time keeps the holder fields as the only state;
                // scale comes first, then rotation about the scaled centre, then the move of that
                // centre onto the focus.
                touchHolder[index].mMatrix.reset();
                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees, mScaledImageCenterX, mScaledImageCenterY);
                touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX - mScaledImageCenterX, touchHolder[index].mFocusY - mScaledImageCenterY);
                targetView.setImageMatrix(touchHolder[index].mMatrix);
                // Consuming the event keeps the following move and up events coming to this view.
                return true;
            }
        });
    }
}
