/*
 * Provides a one-picture frame in which the user scales, rotates and drags a single bitmap by
 * touch, using request code 12. One touch view takes the gestures and transforms the image drawn
 * in one placeholder view. The Choose fragment is loaded each time the view is built, so tapping
 * the empty slot only has to show it. onActivityResult stores SSK's current crop as bitmap 0 and
 * calls setupTouch. A retained TouchHolder, shared by the array and the touch view's tag, keeps
 * the transform across rebuilt views.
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

public class Frame5 extends Fragment {
    private static final String frameName = Frame5.class.getSimpleName();
    private static final int layoutId = R.layout.frame_05;
    /**
     * The slot's request code, also written to SSK.currentFrameId.
     */
    private static final int frameId = 12;

    private FrameLayout fragmentFrame;

    private ImageView imgPlaceHolder1;

    private ImageView imgTouch1;

    /**
     * A single entry at index 0, which stays null until setupTouch builds it.
     */
    private TouchHolder[] touchHolder;

    /**
     * The single slot's transform state. The touch listener rebuilds mMatrix from the scale,
     * rotation and focus, and the intrinsic size is recorded when the holder is made.
     */
    static class TouchHolder {
        private Matrix mMatrix;
        private float mScaleFactor;
        private float mRotationDegrees;
        private float mFocusX;
        private float mFocusY;
        private int mImageWidth;
        private int mImageHeight;
    }

    public Frame5() {
        touchHolder = new TouchHolder[1];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps touchHolder alive while the views are inflated again.
        setRetainInstance(true);
    }

    public static Frame5 newInstance() {
        Frame5 fragment = new Frame5();
        SSK.getInstance().currentFrameId = frameId;
        return fragment;
    }
    /**
     * Only code 12 is handled; data is read only inside that case. Clearing the tag makes
     * setupTouch fit and centre the incoming picture afresh. With no extras the tag is still
     * cleared, but the bitmap is kept.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case frameId:
                if(imgTouch1.getTag() != null){
                    imgTouch1.setTag(null);
                }
                final Bundle extras = data.getExtras();
                if(extras != null) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    // The old filtered bitmap must go, or setupTouch would show it instead of the
                    // new crop.
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);

                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_05, container, false);
        SSK.getInstance().setCurrentFrameFragment(this);

        // Touches that reach the activity's content view clear the slot's selection. Returning
        // false leaves the event unconsumed.
        getActivity().findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                imgTouch1.setSelected(false);
                return false;
            }
        });

        // Taken from the activity; its size drives the fit and starting focus.
        fragmentFrame = (FrameLayout)getActivity().findViewById(R.id.fragmentFrame);

        imgPlaceHolder1 = (ImageView)view.findViewById(R.id.imgPlaceHolder1);

        imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
        // A retained holder goes on the new view, so setupTouch keeps the picture's transform.
        imgTouch1.setTag(touchHolder[0]);

        // The chooser is loaded up front here, which is why the empty slot's click below only
        // makes it visible.
        SSK.getInstance().currentFrameId = frameId;
        SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);
        // With a stored bitmap the slot is set up at once; otherwise it waits for a tap.
        if(SSK.getInstance().getPlaceHoldersBitmap()[0] != null){
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        }else {
            imgTouch1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }



        // The view always starts with the chooser hidden, even if it was left visible.
        if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE){
            getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Draws bitmap index in targetView and connects touchView's gestures to its matrix. A null tag
     * means a new fitted holder; a tagged holder is reused unchanged. The slot's SSK bitmap must
     * already be set.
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
        // When SSK holds a filtered version, it is shown instead of the plain bitmap.
        if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null) {
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        } else {
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
        }

        // The tag marks whether the slot was already set up; onActivityResult clears it and
        // onCreateView restores it.
        boolean newHolder = touchView.getTag() == null;
        if (newHolder) {
            touchHolder[index] = new TouchHolder();
            touchHolder[index].mMatrix = new Matrix();
            // The scale of the fit below, so the first touch keeps the fitted size.
            touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / targetView.getDrawable().getIntrinsicWidth(),
                    (float) fragmentFrame.getHeight() / targetView.getDrawable().getIntrinsicHeight());
            touchHolder[index].mRotationDegrees = 0.f;
            // Read once. For example, a 1000 x 2000 picture in a 1080 x 1600 frame gets scale
            // min(1.08, 0.8) = 0.8.
            touchHolder[index].mImageWidth = targetView.getDrawable().getIntrinsicWidth();
            touchHolder[index].mImageHeight = targetView.getDrawable().getIntrinsicHeight();
            // Focus starts at the centre of fragmentFrame in the view's own coordinates, where the
            // fit below centres the image. A 1080-wide frame gives 540.
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            // Half the scaled size: 400 x 800 in that example.
            float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
            float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;
            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + scaledImageCenterX, touchHolder[index].mFocusY - scaledImageCenterY);
            // The view tag and the array entry now refer to the same holder.
            touchView.setTag(touchHolder[index]);
        } else {
            // Takes back the holder the view carries, so the listeners act on it.
            touchHolder[index] = (Frame5.TouchHolder) touchView.getTag();
        }

        // New detectors are made on each call, and each reads touchHolder[index] when an event
        // arrives.
        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        touchHolder[index].mScaleFactor *= detector.getScaleFactor();
                        // Limits the scale to the range 0.1 to 10.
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
                });

        final RotateGestureDetector mRotateDetector = new RotateGestureDetector(getActivity().getApplicationContext(),
                new RotateGestureDetector.OnRotateGestureListener() {

                    @Override
                    public boolean onRotate(RotateGestureDetector detector) {
                        // Each delta is subtracted from the running angle, which is not wrapped.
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
                });

        final MoveGestureDetector mMoveDetector = new MoveGestureDetector(getActivity().getApplicationContext(),
                new MoveGestureDetector.OnMoveGestureListener() {

                    @Override
                    public boolean onMove(MoveGestureDetector detector) {
                        // The focus follows the drag and marks where the image centre is placed.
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
                });

        // A touch selects the slot, and a long press reopens the chooser.
        final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                touchView.setSelected(true);
                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
            }
        });

        RectF drawableRect = new RectF(0, 0,
                touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        // Maps the whole intrinsic picture onto the whole frame.
        RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());
        // For a new holder, fits the whole drawable centred in fragmentFrame, replacing the
        // matrix's previous contents, until the first touch. A kept holder's matrix shows as the
        // last touch left it.
        if (newHolder) {
            touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        }
        // Also applied for reused holders, so a rebuilt view restores the last transform.
        targetView.setImageMatrix(touchHolder[index].mMatrix);

        // Clears the empty-slot tap now that a picture is shown.
        touchView.setOnClickListener(null);

        // Feeds each event to all four detectors, then rebuilds the matrix: scale, rotate about
        // the scaled centre, then move that centre onto the focus. In the example above the centre
        // is (400, 800); a focus of (540, 800) shifts it by (140, 0). Returning true keeps the
        // whole gesture here.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the index is updated here; currentFrameId is written in newInstance and
                // onCreateView.
                SSK.getInstance().currentIndex = index;

                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
                float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

                // Starting from identity matters because the matrix is rebuilt from totals, not
                // from per-event changes.
                touchHolder[index].mMatrix.reset();
                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees, scaledImageCenterX, scaledImageCenterY);
                touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX - scaledImageCenterX, touchHolder[index].mFocusY - scaledImageCenterY);

                targetView.setImageMatrix(touchHolder[index].mMatrix);
                return true;
            }
        });
    }
}
