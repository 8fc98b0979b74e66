/*
 * Shows one picture slot that the user places by pinching, twisting and dragging, and can replace
 * through a chooser panel. Bitmaps, the current frame id and the touched slot live in the shared
 * SSK singleton, while each slot's scale, rotation and position live in a TouchHolder kept on the
 * fragment and tagged on the touch view. onCreateView either sets up gestures for a slot that
 * already has a picture or opens the chooser. onActivityResult stores a newly cropped picture and
 * sets gestures up again. setupTouch then rebuilds the image matrix from the holder on every touch
 * event.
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

public class FrameNone extends Fragment {
    private FrameLayout fragmentFrame;
    private ImageView imgPlaceHolder1;
    private ImageView imgTouch1;

    /**
     * Per-slot gesture state. mImageWidth and mImageHeight are the drawable's intrinsic size.
     * mFocusX and mFocusY are the point in frame pixels where the scaled image's centre is placed.
     */
    static class TouchHolder {
        private Matrix mMatrix;
        private int mImageWidth;
        private int mImageHeight;
        private float mScaleFactor;
        private float mFocusX;
        private float mFocusY;
        private float mRotationDegrees;
    }

    /**
     * One entry per slot, addressed by the index given to setupTouch; only index 0 is used here.
     */
    private TouchHolder[] touchHolder = new TouchHolder[1];

    /**
     * Serves both as the frame id written to SSK and as the request code that onActivityResult
     * accepts.
     */
    private static final int frameId = 0;
    private static final String frameName = "FrameNone";
    private static final int layoutId = R.layout.frame_none;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps touchHolder through configuration changes, so onCreateView
        // can put the old holder back on the new view.
        setRetainInstance(true);
    }

    public static FrameNone newInstance()
    {
        FrameNone fragment = new FrameNone();
        // Written before the fragment is attached, so shared code sees this frame as current at
        // once.
        SSK.getInstance().currentFrameId = frameId;
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is ignored.
        switch (requestCode) {
            case frameId:
                // Dropping the tag makes setupTouch treat the slot as new, so the new picture gets
                // a fresh fitted matrix rather than the old picture's transform.
                if (imgTouch1.getTag() != null) {
                    imgTouch1.setTag(null);
                }
                Bundle extras = data.getExtras();
                if (extras != null) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);

                    // setupTouch prefers the filtered bitmap, so it is cleared here to let the
                    // fresh crop show.
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutId, container, false);
        SSK.getInstance().setCurrentFrameFragment(this);

        // Touching elsewhere in the activity clears the slot's selected state; returning false
        // leaves the event unconsumed.
        getActivity().findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                imgTouch1.setSelected(false);
                return false;
            }
        });

        fragmentFrame = (FrameLayout)getActivity().findViewById(R.id.fragmentFrame);

        imgPlaceHolder1 = (ImageView)v.findViewById(R.id.imgPlaceHolder1);

        imgTouch1 = (ImageView)v.findViewById(R.id.imgTouch1);
        // A retained holder goes on the new view, so setupTouch keeps the picture's transform.
        imgTouch1.setTag(touchHolder[0]);

        SSK.getInstance().currentFrameId = frameId;

        // A fresh chooser is put in its container each time the view is built.
        SSK.getInstance().replaceFragment(R.id.fragmentChoose, Choose.newInstance(), "Choose", false);

        // A slot that already holds a picture (for example after the screen turns) gets gestures
        // straight away. An empty slot gets a click that shows the chooser, and performClick opens
        // it immediately.
        if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null) {
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        } else {
            imgTouch1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);

                }
            });
            imgTouch1.performClick();
        }

        return v;
    }

    /**
     * index picks the slot in both the SSK bitmap arrays and touchHolder; the request code is only
     * passed on when the call is re-posted.
     */
    private void setupTouch(final ImageView imgTouch, final ImageView imgPlaceHolder, int requestPhotoForPlacehoderCode, final int index) {
        // Before layout (a view built again, e.g. after the screen turns) the frame's size reads
        // 0, so the setup waits until the frame has been laid out.
        if (fragmentFrame.getWidth() == 0) {
            // The posted call runs after layout, and the early return keeps the divisions below
            // from using a zero size.
            fragmentFrame.post(new Runnable() {
                @Override
                public void run() {
                    setupTouch(imgTouch, imgPlaceHolder, requestPhotoForPlacehoderCode, index);
                }
            });
            return;
        }
        // A filtered version of the slot's picture is shown in place of the raw bitmap when one
        // exists.
        if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null) {
            imgPlaceHolder.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        } else {
            imgPlaceHolder.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
        }

        // An untagged touch view means the slot has no kept transform yet.
        boolean newHolder = imgTouch.getTag() == null;
        if (newHolder) {
            touchHolder[index] = new TouchHolder();
            touchHolder[index].mMatrix = new Matrix();

            // The scale of the fit below, so the first touch keeps the fitted size.
            touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / imgPlaceHolder.getDrawable().getIntrinsicWidth(),
                    (float) fragmentFrame.getHeight() / imgPlaceHolder.getDrawable().getIntrinsicHeight());
            touchHolder[index].mRotationDegrees = 0.f;

            touchHolder[index].mImageWidth = imgPlaceHolder.getDrawable().getIntrinsicWidth();
            touchHolder[index].mImageHeight = imgPlaceHolder.getDrawable().getIntrinsicHeight();

            // Centre of the frame in the view's own pixels, where the fit below centres the image;
            // for example a 1080-wide frame gives 540.
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            // Half the scaled image size; with the example above this is 2160 * 0.5 / 2 = 540.
            float focusShiftX = touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor / 2;
            float focusShiftY = touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor / 2;

            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + focusShiftX, touchHolder[index].mFocusY - focusShiftY);

            imgTouch.setTag(touchHolder[index]);
        } else {
            // The kept holder is reused as is, with the scale, rotation and focus from earlier
            // touches.
            touchHolder[index] = (TouchHolder)imgTouch.getTag();
        }

        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Pinches multiply the scale, which is then clamped to 0.1 to 10; for
                        // example 8 * 1.5 = 12 becomes 10.
                        touchHolder[index].mScaleFactor *= detector.getScaleFactor();
                        touchHolder[index].mScaleFactor = Math.max(0.1f, Math.min(touchHolder[index].mScaleFactor, 10.f));
                        return true;
                    }
                });

        final RotateGestureDetector mRotateDetector = new RotateGestureDetector(getActivity().getApplicationContext(),
                new RotateGestureDetector.OnRotateGestureListener() {
                    @Override
                    public void onRotateEnd(RotateGestureDetector detector) {
                    }

                    @Override
                    public boolean onRotateBegin(RotateGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public boolean onRotate(RotateGestureDetector detector) {
                        // Rotation keeps accumulating across gestures with no wrap, which
                        // postRotate accepts at any angle.
                        touchHolder[index].mRotationDegrees -= detector.getRotationDegreesDelta();
                        return true;
                    }
                });

        final MoveGestureDetector mMoveDetector = new MoveGestureDetector(getActivity().getApplicationContext(),
                new MoveGestureDetector.OnMoveGestureListener() {
                    @Override
                    public void onMoveEnd(MoveGestureDetector detector) {
                    }

                    @Override
                    public boolean onMoveBegin(MoveGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public boolean onMove(MoveGestureDetector detector) {
                        // Drag deltas move the image centre with no bounds, so the picture can be
                        // pushed out of the frame.
                        PointF d = detector.getFocusDelta();
                        touchHolder[index].mFocusX += d.x;
                        touchHolder[index].mFocusY += d.y;

                        return true;
                    }
                });

        final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                imgTouch.setSelected(true);

                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // A long press reopens the chooser so the picture can be replaced.
                getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);

            }

        });

        // Source is the image in drawable pixels and destination is the whole frame in its own
        // pixels.
        RectF drawableRect = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());
        // Replaces a new holder's matrix with a centred fit of the image in the frame. The
        // gesture-built matrix is only applied from the next touch; a kept holder's matrix shows
        // as the last touch left it.
        if (newHolder) {
            touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        }
        imgPlaceHolder.setImageMatrix(touchHolder[index].mMatrix);

        // Removes the click that opened the chooser, so a tap on a filled slot no longer does; the
        // long press does instead.
        imgTouch.setOnClickListener(null);
        imgTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records in shared state which slot was touched last.
                SSK.getInstance().currentIndex = index;

                // Every event goes to all four detectors, and their callbacks update the holder
                // before the matrix is rebuilt below.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                float focusShiftX = touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor / 2;
                float focusShiftY = touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor / 2;

                // The matrix is rebuilt from scratch: scale, rotate about the scaled image's
                // centre, then move that centre to the focus. For example, scale 0.5 on 2160x3000
                // gives shifts of 540 and 750, and focus (540, 960) then translates by (0, 210).
                touchHolder[index].mMatrix.reset();

                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees, focusShiftX, focusShiftY);
                touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX - focusShiftX, touchHolder[index].mFocusY - focusShiftY);
                imgPlaceHolder.setImageMatrix(touchHolder[index].mMatrix);
                // Consuming every event, including the first down, keeps the rest of each gesture
                // coming to this listener.
                return true;
            }
        });
    }
}
