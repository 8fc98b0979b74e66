/*
 * A retained fragment with a single photo slot that the user fills from the Choose fragment and
 * then pans, pinch-zooms and rotates. The slot's picture sits at index 0 of SSK's bitmap arrays,
 * and its request code is frameId. onCreateView loads Choose into its container at once, then
 * either calls setupTouch when a picture exists or wires a click that shows the chooser.
 * onActivityResult stores a new crop and calls setupTouch. setupTouch keeps the transform in a
 * TouchHolder held in the array and as the touch view's tag, and each touch rebuilds the image
 * matrix from it.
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

public class Frame10 extends Fragment {

    private static final String frameName = "Frame10";
    private static final int layoutId = R.layout.frame_10;
    /**
     * Request code of the only slot. It is also written into SSK.currentFrameId by newInstance and
     * onCreateView.
     */
    private static final int frameId =  19;

    private FrameLayout fragmentFrame;
    private ImageView imgPlaceHolder1, imgTouch1;
    /**
     * One holder for the single slot. It is kept in this retained instance and copied onto the
     * touch view's tag.
     */
    private TouchHolder[] touchHolder = new TouchHolder[1];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps touchHolder alive when the activity is rebuilt, while the
        // views are inflated again.
        setRetainInstance(true);
    }

    public static Frame10 newInstance() {

        Frame10 fragment = new Frame10();

        // Set before the fragment is shown, so SSK treats this frame as current.
        SSK.getInstance().currentFrameId = frameId;
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only this frame's code is handled. Any other request code leaves the slot untouched.
        switch (requestCode)
        {
            case frameId:
                // Clearing the tag makes setupTouch start again fitted and at rotation 0, using
                // the new crop's dimensions.
                if (imgTouch1.getTag() != null)
                    imgTouch1.setTag(null);
                // A null data, as when no picture comes back, leaves extras null. The slot then
                // keeps its picture but has lost its holder.
                Bundle extras = data != null ? data.getExtras() : null;
                if (extras != null)
                {
                    // Hides the chooser, drops any filtered version so the raw crop shows, and
                    // stores SSK's current crop in slot 0 before fitting it.
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch1, imgPlaceHolder1, requestCode, 0);
                }
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        SSK.getInstance().setCurrentFrameFragment(this);
        // Any touch that reaches the activity's content view clears the slot's selection.
        // Returning false lets the event continue to its normal handling.
        getActivity().findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imgTouch1.setSelected(false);
                return false;
            }
        });
        // The activity's frame container. Its size is what setupTouch fits the picture to.
        fragmentFrame = (FrameLayout)getActivity().findViewById(R.id.fragmentFrame);
        imgPlaceHolder1 = (ImageView) view.findViewById(R.id.imgPlaceHolder1);
        imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
        // A retained holder goes on the new view, so setupTouch keeps the picture's transform.
        imgTouch1.setTag(touchHolder[0]);

        SSK.getInstance().currentFrameId = frameId;
        // The chooser is placed in its container now, so the empty slot's click below only has to
        // make it visible.
        SSK.getInstance().replaceFragment(R.id.fragmentChoose, Choose.newInstance(), "Choose", false);

        // A stored picture gets touch handling at once. Otherwise a click opens the chooser.
        if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null)
        {
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        }
        else
        {
            imgTouch1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }



        // Hides a chooser left showing before the view was rebuilt. It is still loaded and can be
        // shown again.
        if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE)
        getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);

        return view;
    }

    /**
     * index selects the slot (always 0 here). resultId is only passed on to the deferred retry.
     */
    private void setupTouch(final ImageView touch, final ImageView img, int resultId, final int index)
    {
        // Before layout (a view built again, e.g. after the screen turns) the frame's size reads
        // 0, so the setup waits until the frame has been laid out.
        if (fragmentFrame.getWidth() == 0)
        {
            // The retry runs later from the view's message queue and posts again for as long as
            // the width reads 0.
            fragmentFrame.post(new Runnable() {
                @Override
                public void run() {
                    setupTouch(touch, img, resultId, index);
                }
            });
            return;
        }
        // SSK's filtered bitmap for the slot, when present, is shown instead of the raw crop.
        if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null)
        {
            img.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        }
        else
        {
            img.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
        }

        // With no tag, a holder is built from the current frame and drawable sizes. With a tag,
        // the kept transform is reused.
        boolean newHolder = touch.getTag() == null;
        if (newHolder) {
            touchHolder[index] = new TouchHolder();
            touchHolder[index].mMatrix = new Matrix();
            // The scale of the fit below, so the first touch keeps the fitted size.
            touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / img.getDrawable().getIntrinsicWidth(),
                    (float) fragmentFrame.getHeight() / img.getDrawable().getIntrinsicHeight());
            // Example of the scale above: a 500x700 frame and a 1000x500 image give min(0.5, 1.4)
            // = 0.5.
            touchHolder[index].mRotationDegrees = 0f;
            touchHolder[index].mImageWidth = img.getDrawable().getIntrinsicWidth();
            touchHolder[index].mImageHeight = img.getDrawable().getIntrinsicHeight();

            // The starting focus is the frame's centre in the view's own coordinates, where the
            // fit below centres the image. Example: a frame sized 500x700 gives (250,350).
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            float scaledImageCenterX = (touchHolder[index].mImageWidth*touchHolder[index].mScaleFactor) / 2;
            float scaledImageCenterY = (touchHolder[index].mImageHeight*touchHolder[index].mScaleFactor) / 2;

            // For a new holder, setRectToRect further down replaces this matrix entirely before it
            // is shown.
            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + scaledImageCenterX, touchHolder[index].mFocusY - scaledImageCenterY);
            touch.setTag(touchHolder[index]);
        } else touchHolder[index] = (TouchHolder) touch.getTag();

        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(this.getActivity().getApplicationContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each pinch ratio multiplies the scale, then the result is held between 0.1 and
                // 10. Example: 0.15 times a 0.5 pinch gives 0.075, stored as 0.1.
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
        });

        final RotateGestureDetector mRotateDetector = new RotateGestureDetector(this.getActivity().getApplicationContext(), new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                // The rotation delta is subtracted from the stored angle that onTouch passes to
                // postRotate.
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

        final MoveGestureDetector mMoveDetector = new MoveGestureDetector(this.getActivity().getApplicationContext(), new MoveGestureDetector.OnMoveGestureListener() {
            @Override
            public boolean onMove(MoveGestureDetector detector) {
                // Drag movement moves the focus point where onTouch centres the image.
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
                // Marks the slot selected. A touch on the content view elsewhere clears it again.
                touch.setSelected(true);
                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press shows the already loaded chooser so the picture can be replaced.
                getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
            }

        });

        RectF drawableRect = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());
        // A new holder's matrix is overwritten with a centre-fit of the drawable into the frame.
        // This stays in place until the first touch rebuilds it. A kept holder's matrix shows as
        // the last touch left it.
        if (newHolder) {
            touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        }
        // The fitted or kept matrix is applied right away, before any touch arrives.
        img.setImageMatrix(touchHolder[index].mMatrix);

        // Removes the empty-slot click that only showed the chooser.
        touch.setOnClickListener(null);
        touch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Unlike the multi-slot frames, only the index is recorded here. currentFrameId
                // stays as set in onCreateView.
                SSK.getInstance().currentIndex = index;

                // Every event goes to all four detectors, so scale, rotation and focus may all
                // change in one gesture.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                // Rebuild the image matrix from the current scale, rotation and focus point
                float scaledImageCenterX = (touchHolder[index].mImageWidth*touchHolder[index].mScaleFactor) / 2;
                float scaledImageCenterY = (touchHolder[index].mImageHeight*touchHolder[index].mScaleFactor) / 2;

                // Rebuilt in order: scale, rotate about the scaled centre, then translate that
                // centre to the focus. Example: an 800x600 image at 0.25 has centre (100,75). A
                // focus of (250,350) gives a shift of (150,275).
                touchHolder[index].mMatrix.reset();
                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees, scaledImageCenterX, scaledImageCenterY);
                touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX - scaledImageCenterX, touchHolder[index].mFocusY - scaledImageCenterY);
                img.setImageMatrix(touchHolder[index].mMatrix);
                // Returning true keeps the gesture's later events coming here.
                return true;
            }
        });
    }

    /**
     * Transform state for the slot: the last applied matrix, the clamped scale, the rotation in
     * degrees, the focus point in frame coordinates, and the drawable's intrinsic size taken when
     * the holder was made.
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
}
