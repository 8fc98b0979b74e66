/*
 * Shows one user picture inside a frame layout and lets the user move, pinch-scale and twist it
 * with the fingers. The picture's pixels sit in slot 0 of the SSK singleton's bitmap arrays, where
 * a filtered version takes precedence over the raw crop. Its position, scale and rotation sit in a
 * TouchHolder, which is also stored as the touch view's tag. Because the instance is retained,
 * that holder outlives a rebuilt view. setupTouch draws the picture and installs the gesture
 * handling. onCreateView calls it when a picture already exists. onActivityResult calls it after a
 * new crop arrives, first clearing the tag so the new picture starts fitted.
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

public class Frame0 extends Fragment {

    private static final int layoutId = R.layout.frame_00;
    /**
     * Serves as the request code checked in onActivityResult and as the frame id written to
     * SSK.currentFrameId.
     */
    private static final int frameId = 1;
    private static final String frameName = Frame0.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, but the view is rebuilt, so onCreateView
        // hands the kept holder to the new view.
        setRetainInstance(true);
    }

    public static Frame0 newInstance() {
        Frame0 fragment = new Frame0();

        // Set here and again in onCreateView, so the id is current even when the view is rebuilt
        // without a new instance.
        SSK.getInstance().currentFrameId = frameId;

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case frameId:
                // Clearing the tag makes setupTouch build a new holder, so a new picture starts
                // fitted and centred and does not take the previous picture's transform.
                if(imgTouch1.getTag() != null )
                {
                    imgTouch1.setTag(null);
                }
                // A cancelled result can arrive with null data; then only the tag is cleared and
                // no picture is set.
                Bundle extras = data != null ? data.getExtras() : null;
                if (extras != null) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    // Clearing the filtered slot makes setupTouch show the new crop rather than a
                    // filter made from the old picture.
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
                }
                break;
        }
    }

    private FrameLayout fragmentFrame;
    private ImageView imgPlaceHolder1, imgTouch1;
    /**
     * Has one slot per placeholder; this frame has one, so index is always 0.
     */
    private TouchHolder[] touchHolder = new TouchHolder[1];

    /**
     * Per-picture transform state. mMatrix is rebuilt on each touch from the other fields.
     * mImageWidth and mImageHeight are the drawable's intrinsic size, used to find the picture's
     * centre at the current scale.
     */
    static class TouchHolder{
        private Matrix mMatrix;
        private float mScaleFactor;
        private float mRotationDegrees;
        private int mImageWidth;
        private int mImageHeight;
        /**
         * mFocusX and mFocusY give the point in the view where the picture's centre is placed.
         */
        private float mFocusX;
        private float mFocusY;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_00, container, false);
        SSK.getInstance().setCurrentFrameFragment(this);

        // A touch that no child view consumes reaches this listener and deselects the picture.
        // Returning false leaves the event unconsumed.
        getActivity().findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imgTouch1.setSelected(false);
                return false;
            }
        });

        fragmentFrame = (FrameLayout) getActivity().findViewById(R.id.fragmentFrame);

        imgPlaceHolder1 = (ImageView) view.findViewById(R.id.imgPlaceHolder1);
        imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
        // A retained holder goes on the new view, so setupTouch keeps the picture's transform.
        imgTouch1.setTag(touchHolder[0]);

        SSK.getInstance().currentFrameId = frameId;

        // The chooser is loaded into fragmentChoose each time the view is built. The code below
        // decides whether it is shown.
        SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), Choose.class.getSimpleName(), false);

        if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null)
        {
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        }
        else {
            // With no picture yet, a tap on the empty frame opens the chooser. setupTouch later
            // removes this listener.
            imgTouch1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        // Keeps the chooser hidden when the view is first shown. It appears only on a tap on an
        // empty frame or on a long press.
        if(getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE)
            getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);

        return view;
    }

    private void setupTouch(final ImageView touchView, final ImageView targetView, final int resultId, final int index){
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
        // A filtered bitmap, when present, is shown in place of the raw crop in the same slot.
        if(SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null){
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        }
        else {
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
        }

        boolean newHolder = touchView.getTag() == null;
        if(newHolder){
            // Starts at the scale of the fit below with no rotation, centred on the middle of
            // fragmentFrame, so the first touch keeps the fitted picture.
            touchHolder[index] = new TouchHolder();
            touchHolder[index].mMatrix = new Matrix();
            // The scale is the smaller of the width and height ratios, so the whole picture fits.
            // For a 1080x1080 frame and a 2000x1000 image, min(0.54, 1.08) gives 0.54.
            touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / targetView.getDrawable().getIntrinsicWidth(),
                    (float) fragmentFrame.getHeight() / targetView.getDrawable().getIntrinsicHeight());
            touchHolder[index].mRotationDegrees = 0.f;
            touchHolder[index].mImageWidth = targetView.getDrawable().getIntrinsicWidth();
            touchHolder[index].mImageHeight = targetView.getDrawable().getIntrinsicHeight();

            // The focus is in the view's own coordinates, where the fit below centres the image:
            // a 1080x1080 frame gives (540, 540).
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
            float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + scaledImageCenterX, touchHolder[index].mFocusY - scaledImageCenterY);

            touchView.setTag(touchHolder[index]);
        }
        else {
            touchHolder[index] = (TouchHolder)touchView.getTag();
        }

        // The four detectors are created on each call. Their listeners only update the holder's
        // numbers, and the touch listener below turns those numbers into the matrix.
        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                touchHolder[index].mScaleFactor *= detector.getScaleFactor();
                // Keeps the scale between 0.1 and 10. At 9 with a pinch factor of 1.5 the product
                // is 13.5, so it is held at 10.
                touchHolder[index].mScaleFactor = Math.max(0.1f, Math.min(touchHolder[index].mScaleFactor, 10.f));

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {}
        });

        final RotateGestureDetector mRotateDetector = new RotateGestureDetector(getActivity().getApplicationContext(), new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                touchHolder[index].mRotationDegrees -= detector.getRotationDegreesDelta();

                return true;
            }

            @Override
            public boolean onRotateBegin(RotateGestureDetector detector) {
                return true;
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector) {}
        });

        final MoveGestureDetector mMoveDetector = new MoveGestureDetector(getActivity().getApplicationContext(), new MoveGestureDetector.OnMoveGestureListener() {
            @Override
            public boolean onMove(MoveGestureDetector detector) {
                PointF d = detector.getFocusDelta();
                // A move shifts the point where the picture's centre sits, so dragging does not
                // change scale or rotation.
                touchHolder[index].mFocusX += d.x;
                touchHolder[index].mFocusY += d.y;

                return true;
            }

            @Override
            public boolean onMoveBegin(MoveGestureDetector detector) {
                return true;
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector) {}
        });

        final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Selects the picture on the first finger down. The content view's listener clears
                // the selection on touches outside it.
                touchView.setSelected(true);
                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // A long press on a placed picture reopens the chooser so it can be replaced.
                getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
            }
        });

        RectF drawableRect = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());
        // For a new holder setRectToRect replaces the matrix contents, so the image first appears
        // fitted and centred in the frame; a kept holder's matrix shows as the last touch left it.
        // A touch rebuilds it from focus, scale and rotation.
        if (newHolder) {
            touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        }
        targetView.setImageMatrix(touchHolder[index].mMatrix);

        // Removes the empty-frame tap listener, so once a picture is placed only a long press
        // opens the chooser.
        touchView.setOnClickListener(null);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records which placeholder is being touched in the shared SSK state.
                SSK.getInstance().currentIndex = index;

                // Every detector sees every event, so a two-finger gesture can scale, rotate and
                // move at once.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
                float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

                // Scale, then rotate about the scaled picture's centre, then translate that centre
                // onto the focus point. For a 2000x1000 image at 0.54 the centre is (540, 270),
                // and a focus of (540, 540) gives a shift of (0, 270).
                touchHolder[index].mMatrix.reset();
                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees, scaledImageCenterX, scaledImageCenterY);
                touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX - scaledImageCenterX, touchHolder[index].mFocusY - scaledImageCenterY);
                targetView.setImageMatrix(touchHolder[index].mMatrix);

                // Returning true consumes the event, so this view receives the rest of the gesture
                // and the content view's deselect listener does not see it.
                return true;
            }
        });
    }
}
