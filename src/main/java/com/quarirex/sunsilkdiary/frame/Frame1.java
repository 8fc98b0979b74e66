/*
 * A retained fragment that shows three photo slots and lets the user fill each from the Choose
 * fragment, then pan, pinch-zoom and rotate its picture. Each slot pairs a display ImageView with
 * a touch ImageView and uses index 0 to 2 in SSK's bitmap arrays and request code frameId,
 * frameId+1 or frameId+2. onCreateView either calls setupTouch for a slot that already has a
 * picture or wires a click that opens the chooser. onActivityResult stores a new crop and calls
 * setupTouch. setupTouch keeps a TouchHolder per slot that the gesture detectors change, and every
 * touch rebuilds the slot's image matrix from it.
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

public class Frame1 extends Fragment {

    private static final String frameName = "Frame1";
    private static final int layoutId = R.layout.frame_01;
    /**
     * Base request code: the slots use 2, 3 and 4. newInstance, the empty-slot click listeners and
     * onTouch write these values into SSK.currentFrameId.
     */
    private static final int frameId =  2;

    private FrameLayout fragmentFrame;
    private ImageView imgPlaceHolder1, imgPlaceHolder2, imgPlaceHolder3, imgTouch1, imgTouch2, imgTouch3;
    /**
     * One transform holder per slot, indexed like SSK's bitmap arrays. The same object is also set
     * as the slot's touch-view tag, and a null tag marks a slot whose holder must be built anew.
     */
    private TouchHolder[] touchHolder = new TouchHolder[3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it touchHolder, across a configuration change, while the
        // views are inflated again.
        setRetainInstance(true);
    }

    public static Frame1 newInstance() {

        Frame1 fragment = new Frame1();

        // Set before the fragment is shown, so SSK treats this frame's first slot as current.
        SSK.getInstance().currentFrameId = frameId;
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // data may be null, for example when picking ends without a result. Then extras is null
        // and the slot only loses its tag.
        Bundle extras = data != null ? data.getExtras() : null;
        switch (requestCode)
        {
            // Each case handles one slot, chosen by request code (3 goes to index 1). It drops the
            // old holder so setupTouch builds a fresh fit for the new crop, hides the chooser, and
            // clears the slot's filtered bitmap so the raw crop shows. It then stores SSK's
            // current crop in that slot.
            case frameId:
                if (imgTouch1.getTag() != null)
                    imgTouch1.setTag(null);
                if (extras != null)
                {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch1, imgPlaceHolder1, requestCode, 0);
                }
                break;
            case frameId+1:
                if (imgTouch2.getTag() != null)
                    imgTouch2.setTag(null);
                if (extras != null)
                {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[1] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[1] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch2, imgPlaceHolder2, requestCode, 1);
                }
                break;
            case frameId+2:
                if (imgTouch3.getTag() != null)
                    imgTouch3.setTag(null);
                if (extras != null)
                {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[2] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[2] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch3, imgPlaceHolder3, requestCode, 2);
                }
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        SSK.getInstance().setCurrentFrameFragment(this);
        // The activity's frame container, not part of this layout. Its size is what setupTouch
        // fits each picture to and centres the focus on.
        fragmentFrame = (FrameLayout)getActivity().findViewById(R.id.fragmentFrame);
        imgPlaceHolder1 = (ImageView) view.findViewById(R.id.imgPlaceHolder1);
        imgPlaceHolder2 = (ImageView) view.findViewById(R.id.imgPlaceHolder2);
        imgPlaceHolder3 = (ImageView) view.findViewById(R.id.imgPlaceHolder3);
        imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
        imgTouch2 = (ImageView) view.findViewById(R.id.imgTouch2);
        imgTouch3 = (ImageView) view.findViewById(R.id.imgTouch3);
        // Retained holders go on the new views, so setupTouch keeps each picture's transform.
        imgTouch1.setTag(touchHolder[0]);
        imgTouch2.setTag(touchHolder[1]);
        imgTouch3.setTag(touchHolder[2]);

        SSK.getInstance().currentFrameId = frameId;

        // A slot with a stored picture gets touch handling at once. An empty slot gets a click
        // that opens the chooser instead.
        if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null)
        {
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        }
        else
        {
            imgTouch1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records which slot the chooser is for, as the same code that this slot's
                    // case in onActivityResult tests.
                    SSK.getInstance().currentFrameId = frameId;
                    // Puts a fresh Choose fragment into the chooser container, which the next line
                    // makes visible.
                    SSK.getInstance().replaceFragment(R.id.fragmentChoose, Choose.newInstance(), "Choose", false);
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        if (SSK.getInstance().getPlaceHoldersBitmap()[1] != null)
        {
            setupTouch(imgTouch2, imgPlaceHolder2, frameId+1, 1);
        }
        else
        {
            imgTouch2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SSK.getInstance().currentFrameId = frameId+1;
                    SSK.getInstance().replaceFragment(R.id.fragmentChoose, Choose.newInstance(), "Choose", false);
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        if (SSK.getInstance().getPlaceHoldersBitmap()[2] != null)
        {
            setupTouch(imgTouch3, imgPlaceHolder3, frameId+2, 2);
        }
        else
        {
            imgTouch3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SSK.getInstance().currentFrameId = frameId+2;
                    SSK.getInstance().replaceFragment(R.id.fragmentChoose, Choose.newInstance(), "Choose", false);
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }



        // Hides a chooser left showing from before the view was rebuilt.
        if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE)
        getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);

        return view;
    }

    /**
     * index picks the slot in touchHolder and in SSK's arrays. resultId is only passed on to the
     * deferred retry.
     */
    private void setupTouch(final ImageView touch, final ImageView img, int resultId, final int index)
    {
        // Before layout (a view built again, e.g. after the screen turns) the frame's size reads
        // 0, so the setup waits until the frame has been laid out.
        if (fragmentFrame.getWidth() == 0)
        {
            // The retry runs from the view's message queue, after layout has had a chance to size
            // the frame. If the width still reads 0 it posts itself again.
            fragmentFrame.post(new Runnable() {
                @Override
                public void run() {
                    setupTouch(touch, img, resultId, index);
                }
            });
            return;
        }
        // A filtered version of the slot's picture, when SSK holds one, is shown in place of the
        // raw crop.
        if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null)
        {
            img.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        }
        else
        {
            img.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
        }

        // A null tag means a new picture or a first setup. Otherwise the retained holder on the
        // tag is reused unchanged.
        boolean newHolder = touch.getTag() == null;
        if (newHolder) {
            touchHolder[index] = new TouchHolder();
            touchHolder[index].mMatrix = new Matrix();
            // The scale of the fit below, so the first touch keeps the fitted size.
            touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / img.getDrawable().getIntrinsicWidth(),
                    (float) fragmentFrame.getHeight() / img.getDrawable().getIntrinsicHeight());
            // Example of the scale above: a 600x800 frame and a 1200x800 image give min(0.5, 1.0)
            // = 0.5.
            touchHolder[index].mRotationDegrees = 0f;
            touchHolder[index].mImageWidth = img.getDrawable().getIntrinsicWidth();
            touchHolder[index].mImageHeight = img.getDrawable().getIntrinsicHeight();

            // The focus starts at the frame's centre in the view's own coordinates, where the fit
            // below centres the image. Example: a frame sized 600x800 gives (300,400).
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            // At an initial scale of 1, a 400x300 image gives half-extents of 200 and 150.
            float scaledImageCenterX = (touchHolder[index].mImageWidth*touchHolder[index].mScaleFactor) / 2;
            float scaledImageCenterY = (touchHolder[index].mImageHeight*touchHolder[index].mScaleFactor) / 2;

            // For a new holder, setRectToRect further down replaces this whole matrix, so these
            // two steps do not decide what is first shown.
            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + scaledImageCenterX, touchHolder[index].mFocusY - scaledImageCenterY);
            // The tag lets later calls and rebuilt views find this holder instead of fitting
            // again.
            touch.setTag(touchHolder[index]);
        } else touchHolder[index] = (TouchHolder) touch.getTag();

        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(this.getActivity().getApplicationContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinch ratios multiply into the scale, which is then clamped to 0.1 to 10.
                // Example: 8 times a 1.5 pinch gives 12, stored as 10.
                touchHolder[index].mScaleFactor *= detector.getScaleFactor();
                touchHolder[index].mScaleFactor = Math.max(0.1f, Math.min(touchHolder[index].mScaleFactor, 10.0f));
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets the detector go on reporting onScale for this pinch.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });

        final RotateGestureDetector mRotateDetector = new RotateGestureDetector(this.getActivity().getApplicationContext(), new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                // The detector's delta is subtracted from the stored angle, which onTouch applies
                // through postRotate.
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
                // Finger movement shifts the focus, the frame point where onTouch places the
                // image's centre.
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
                // Marks the touched slot as selected for its drawable state.
                touch.setSelected(true);
                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press shows the chooser again, for the slot that onTouch has just
                // recorded in SSK.
                getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
            }
        });

        RectF drawableRect = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());
        // A new holder's matrix becomes a centre-fit of the whole drawable into the frame. That
        // is the first thing shown, until a touch rebuilds the matrix; a kept holder's matrix
        // shows as the last touch left it.
        if (newHolder) {
            touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        }
        // Applies either the fresh fit or the kept matrix to the display view straight away,
        // before any touch.
        img.setImageMatrix(touchHolder[index].mMatrix);

        // Removes the empty slot's chooser click now that the slot holds a picture.
        touch.setOnClickListener(null);
        touch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch first marks this slot as current in SSK, by index and by request
                // code. This is what the long-press chooser relies on.
                SSK.getInstance().currentIndex = index;
                if (index == 0)
                {
                    SSK.getInstance().currentFrameId = frameId;
                }
                else if (index == 1)
                {
                    SSK.getInstance().currentFrameId = frameId+1;
                }
                else
                {
                    SSK.getInstance().currentFrameId = frameId+2;
                }
                // All four detectors see every event, so one gesture can change scale, rotation
                // and focus together.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                // Rebuild the image matrix from the current scale, rotation and focus point
                float scaledImageCenterX = (touchHolder[index].mImageWidth*touchHolder[index].mScaleFactor) / 2;
                float scaledImageCenterY = (touchHolder[index].mImageHeight*touchHolder[index].mScaleFactor) / 2;

                // The matrix is rebuilt from the stored state. It is scaled about the origin,
                // rotated about the scaled image's centre, then moved so that centre lands on the
                // focus. Example: a 400x300 image at 0.5 has centre (100,75). A focus of (300,400)
                // gives a translation of (200,325), putting the centre at (300,400).
                touchHolder[index].mMatrix.reset();
                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees, scaledImageCenterX, scaledImageCenterY);
                touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX - scaledImageCenterX, touchHolder[index].mFocusY - scaledImageCenterY);
                img.setImageMatrix(touchHolder[index].mMatrix);
                // Consuming the down event keeps the rest of the gesture's events coming to this
                // listener.
                return true;
            }
        });
    }

    /**
     * Per-slot transform state. It holds the matrix last applied, the clamped scale, the rotation
     * in degrees, the focus point in frame coordinates where the image centre sits, and the
     * drawable's intrinsic size captured when the holder was built.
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
