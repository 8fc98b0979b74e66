/*
 * Shows one picture inside the frame area and lets the user place it by dragging, pinching and
 * twisting. The bitmaps and the current frame id live in the shared SSK singleton. onCreateView
 * draws the stored bitmap if there is one, and otherwise makes a tap open the picker;
 * onActivityResult takes the newly cropped bitmap from SSK and sets up touch again. setupTouch
 * builds or reuses a TouchHolder with the picture's focus, scale and rotation, and rebuilds the
 * image matrix from it on every touch event. The fragment is retained, so touchHolder outlives the
 * views and goes back onto them as a tag.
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
 * Frame with one picture slot, index 0 in the SSK bitmap arrays.
 */
public class Frame15 extends Fragment {

    private static final String frameName = "Frame15";
    /**
     * Written to SSK.currentFrameId and matched as the requestCode in onActivityResult, so the
     * result for this slot is routed back here.
     */
    private static final int frameId = 26;
    private static final int layoutId = R.layout.frame_15;

    private ImageView imgPlaceHolder1;
    private ImageView imgTouch1;
    /**
     * One holder per slot, indexed like the SSK arrays; it lives in the retained fragment, so it
     * survives view rebuilds.
     */
    private TouchHolder[] touchHolder = new TouchHolder[1];
    private FrameLayout fragmentFrame;

    public Frame15() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it touchHolder, when the activity is recreated; only the
        // views are rebuilt through onCreateView.
        setRetainInstance(true);
    }

    public static Frame15 newInstance() {
        Frame15 fragment = new Frame15();

        // Marks this frame as current in SSK as soon as it is created, before any view exists.
        SSK.getInstance().currentFrameId = frameId;

        return fragment;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case frameId:
                // A null tag makes setupTouch treat the slot as new, so the new picture gets a
                // fresh fitted transform and not the old picture's.
                if (imgTouch1.getTag() != null) {
                    imgTouch1.setTag(null);
                }
                // The result is applied only when the intent carries extras; the bitmap itself is
                // read from SSK.currentCropBitmap, not from the intent.
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);

                    // Dropping the filtered copy makes setupTouch show the new crop and not a
                    // filtered version of the previous picture.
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

        // A touch that reaches the content view clears the slot's selected state; returning false
        // leaves the event to other handlers.
        getActivity().findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imgTouch1.setSelected(false);
                return false;
            }
        });

        // The frame container sits in the activity layout, not in this fragment's view; setupTouch
        // fits the picture to its size.
        fragmentFrame = (FrameLayout) getActivity().findViewById(R.id.fragmentFrame);

        imgPlaceHolder1 = (ImageView) view.findViewById(R.id.imgPlaceHolder1);

        imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
        // A retained holder goes on the new view, so setupTouch keeps the picture's transform.
        imgTouch1.setTag(touchHolder[0]);

        SSK.getInstance().currentFrameId = frameId;

        // The picker is put in place up front; it only becomes visible through a tap on an empty
        // slot or a long press.
        SSK.getInstance().replaceFragment(R.id.fragmentChoose, Choose.newInstance(), "Choose", false);

        // With a stored bitmap the slot takes gestures at once; with none, a tap only reveals the
        // picker.
        if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null) {
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        } else {
            imgTouch1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        // A picker left visible is hidden whenever the view is rebuilt.
        if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE) {
            getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Shows the slot's bitmap in targetView and wires touchView so gestures move, scale and rotate
     * it; index selects the slot, and resultId is only passed on when the setup is retried after
     * layout.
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

        // A filtered version, when present, is shown in place of the original.
        if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null) {
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        } else {
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
        }

        // The tag separates a fresh pick (null) from a rebuilt view carrying a retained holder.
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
            // below centres the image. A frame sized 1080 x 1200 gives (540, 600).
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            // Half the scaled image size. A 2000 x 1000 image in a 1080 x 1200 frame has scale
            // min(0.54, 1.2) = 0.54, giving (540, 270).
            float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
            float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);

            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + scaledImageCenterX,
                    touchHolder[index].mFocusY - scaledImageCenterY);

            // With the holder on the view, the next setupTouch for this view reuses it.
            touchView.setTag(touchHolder[index]);
        } else {
            touchHolder[index] = (TouchHolder) touchView.getTag();
        }

        // The detector listeners only update holder fields; the touch listener rebuilds the matrix
        // after all detectors have seen the event.
        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                touchHolder[index].mScaleFactor *= detector.getScaleFactor();

                // Clamped to 0.1–10 on every pinch step, so 0.54 times a factor of 25 gives 13.5
                // and is stored as 10.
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

        final RotateGestureDetector mRotateDetector = new RotateGestureDetector(getActivity().getApplicationContext(), new RotateGestureDetector.OnRotateGestureListener() {

            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                // The delta is subtracted, so the stored angle turns opposite to the sign the
                // detector reports.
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

        final MoveGestureDetector mMoveDetector = new MoveGestureDetector(getActivity().getApplicationContext(), new MoveGestureDetector.OnMoveGestureListener() {

            @Override
            public boolean onMove(MoveGestureDetector detector) {
                // A drag moves the focus point, which the touch listener uses as the image centre.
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

        final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Any gesture start marks the slot selected; the content view's listener clears it
                // again.
                touchView.setSelected(true);
                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press shows the picker again, so the slot's picture can be swapped.
                getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
            }

        });

        RectF drawableRect = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());

        // For a new holder this fitted, centred layout replaces the matrix built above. It stays on
        // screen until the first touch rebuilds the matrix from focus, scale and rotation. A kept
        // holder's matrix shows as the last touch left it.
        if (newHolder) {
            touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        }

        // Set here so the picture appears before the first touch.
        targetView.setImageMatrix(touchHolder[index].mMatrix);

        // Removes the empty-slot tap handler; once a picture is set, only a long press opens the
        // picker.
        touchView.setOnClickListener(null);

        touchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Records in SSK which slot was touched last.
                SSK.getInstance().currentIndex = index;

                // Every event goes to all four detectors. Each one writes separate holder fields,
                // and the matrix is rebuilt from all of them below.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
                float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

                // Rebuilt from scratch on each event: scale about the origin, rotate about the
                // scaled centre, then move that centre onto the focus. With scale 0.54 on 2000 x
                // 1000 and focus (540, 600), the centre (540, 270) moves by (0, 330) and lands on
                // the focus.
                touchHolder[index].mMatrix.reset();
                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);

                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees, scaledImageCenterX, scaledImageCenterY);

                touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX - scaledImageCenterX,
                        touchHolder[index].mFocusY - scaledImageCenterY);
                targetView.setImageMatrix(touchHolder[index].mMatrix);

                // Consuming the event keeps the later move and up events coming to this listener.
                return true;
            }
        });
    }

    /**
     * Per-slot transform state: the focus is where the image centre sits in view coordinates,
     * scale and rotation apply about that centre, and the image size is the drawable's intrinsic
     * size at setup.
     */
    static class TouchHolder {
        private Matrix mMatrix;
        private float mFocusX;
        private float mFocusY;
        private int mImageWidth;
        private int mImageHeight;
        private float mScaleFactor;
        private float mRotationDegrees;
    }
}
