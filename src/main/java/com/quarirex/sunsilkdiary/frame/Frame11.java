/*
 * Lets the user fill three picture slots and place each picture inside the frame by touch:
 * dragging moves it, pinching scales it and twisting rotates it. onCreateView binds the views and,
 * for each slot whose bitmap is already stored in the SSK singleton, calls setupTouch; an empty
 * slot instead gets a click listener that records the slot's request code in currentFrameId and
 * shows the chooser. onActivityResult, keyed by request codes frameId to frameId + 2, stores the
 * cropped bitmap for that slot and calls setupTouch. setupTouch keeps each slot's transform in a
 * TouchHolder, held in touchHolder and tagged on the touch view, and rebuilds the image matrix
 * from it on each touch event.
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
 * The instance is retained across activity recreation (see onCreate), so the fields outlive the
 * views they point to; onCreateView assigns every view field again.
 */
public class Frame11 extends Fragment
{
    private static final int layoutId = R.layout.frame_11;
    /**
     * Request code of slot 0; slots 1 and 2 use 21 and 22, and the slots' click and touch
     * listeners store one of these three values in currentFrameId.
     */
    private static final int frameId = 20;
    private static final String frameName = "Frame1";
    /**
     * Each imgPlaceHolder view draws a slot's bitmap through its image matrix, while the matching
     * imgTouch view takes that slot's touches and carries its TouchHolder as its tag.
     */
    private ImageView imgPlaceHolder1;
    private ImageView imgPlaceHolder2;
    private ImageView imgPlaceHolder3;
    private ImageView imgTouch1;
    private ImageView imgTouch2;
    private ImageView imgTouch3;
    /**
     * Indexed by slot 0 to 2; an entry stays null until setupTouch first runs for that slot, and
     * because the fragment is retained the entries outlive the views.
     */
    private TouchHolder[] touchHolder = new TouchHolder[3];
    /**
     * Taken from the activity, not from the inflated layout; its width and height are what the
     * initial fit and focus point are computed against.
     */
    private FrameLayout fragmentFrame;

    /**
     * Gesture state for one slot: mFocusX and mFocusY are where the scaled image's centre is
     * drawn, mScaleFactor is kept within 0.1 to 10 by the scale listener, mRotationDegrees
     * accumulates twist, and mImageWidth and mImageHeight are the drawable's intrinsic size.
     */
    static class TouchHolder
    {
        private Matrix mMatrix;

        private float mFocusX;
        private float mFocusY;
        private int mImageWidth;
        private int mImageHeight;
        private float mScaleFactor;
        private float mRotationDegrees;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so touchHolder, when the activity is recreated; only the views
        // are inflated again.
        setRetainInstance(true);
    }

    public static Frame11 newInstance()
    {
        Frame11 frame = new Frame11();
        // Marks slot 0 as current before any view exists.
        SSK.getInstance().currentFrameId = frameId;
        return frame;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Bundle pictureData = data.getExtras();

        // The request code names the slot: frameId for slot 0, frameId + 1 and frameId + 2 for
        // slots 1 and 2, the same values the slots' click listeners store.
        switch (requestCode)
        {
            case frameId:
                // Clearing the tag makes setupTouch build a fresh TouchHolder, so a new picture
                // starts fitted and at rotation 0 instead of keeping the old gestures.
                if (imgTouch1.getTag() != null)
                {
                    imgTouch1.setTag(null);
                }
                if (pictureData != null)
                {
                    // The chooser is hidden once a picture arrives for the slot.
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    // A new picture drops the slot's filtered bitmap, so setupTouch shows the
                    // unfiltered crop.
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
                    // The slot takes the bitmap in currentCropBitmap; onCreateView reads this
                    // array to restore the slot when the view is built again.
                    SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch1, imgPlaceHolder1, requestCode, 0);
                }
                break;

            case frameId + 1:
                if (imgTouch2.getTag() != null)
                {
                    imgTouch2.setTag(null);
                }
                if (pictureData != null)
                {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[1] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[1] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch2, imgPlaceHolder2, requestCode, 1);
                }
                break;

            case frameId + 2:
                if (imgTouch3.getTag() != null)
                {
                    imgTouch3.setTag(null);
                }
                if (pictureData != null)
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frame_11, container, false);

        // Registered each time the view is built, so a retained instance is registered again after
        // recreation.
        SSK.getInstance().setCurrentFrameFragment(this);

        fragmentFrame = (FrameLayout) getActivity().findViewById(R.id.fragmentFrame);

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

        // A slot with a stored bitmap goes straight to touch handling, and setupTouch removes any
        // click listener from its touch view.
        if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null)
        {
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        }
        else
        {
            // An empty slot only opens the chooser: the click stores this slot's code (20 here) in
            // currentFrameId, loads the chooser fragment into its container and makes it visible.
            imgTouch1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SSK.getInstance().currentFrameId = frameId;
                    SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        if (SSK.getInstance().getPlaceHoldersBitmap()[1] != null)
        {
            setupTouch(imgTouch2, imgPlaceHolder2, frameId + 1, 1);
        }
        else
        {
            imgTouch2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SSK.getInstance().currentFrameId = frameId + 1;
                    SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        if (SSK.getInstance().getPlaceHoldersBitmap()[2] != null)
        {
            setupTouch(imgTouch3, imgPlaceHolder3, frameId + 2, 2);
        }
        else
        {
            imgTouch3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SSK.getInstance().currentFrameId = frameId + 2;
                    SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        // Whatever state the chooser container was left in, the frame opens with it hidden; a tap
        // on an empty slot or a long press shows it again.
        if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE)
        {
            getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Shows slot index's picture in imgTarget and wires imgView's touches to move, scale and
     * rotate it. It resumes the TouchHolder tagged on imgView or, when the tag is null, makes a
     * new one fitted to fragmentFrame; resultId is only passed on when the call is retried.
     */
    private void setupTouch(final ImageView imgView, ImageView imgTarget, final int resultId, final int index)
    {
        // Before layout (a view built again, e.g. after the screen turns) the frame's size reads
        // 0, so the setup waits until the frame has been laid out.
        if (fragmentFrame.getWidth() == 0)
        {
            // The retry runs after the queued layout pass; if the width is still 0 it posts itself
            // again, so setup never runs against a zero-size frame.
            fragmentFrame.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setupTouch(imgView, imgTarget, resultId, index);
                }
            });
            return;
        }
        // A filtered bitmap, when present, is shown in place of the raw one.
        if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null)
        {
            imgTarget.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        }
        else
        {
            imgTarget.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
        }

        // A null tag means a first setup or a freshly picked picture; a non-null tag is a holder
        // to resume.
        boolean newHolder = imgView.getTag() == null;
        if (newHolder)
        {
            // The sizes below come from imgTarget's drawable, so this needs the slot's bitmap set
            // just above to be non-null.
            touchHolder[index] = new TouchHolder();
            touchHolder[index].mMatrix = new Matrix();
            // The scale of the fit below, so the first touch keeps the fitted size.
            touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / imgTarget.getDrawable().getIntrinsicWidth(),
                    (float) fragmentFrame.getHeight() / imgTarget.getDrawable().getIntrinsicHeight());
            touchHolder[index].mRotationDegrees = 0.f;
            touchHolder[index].mImageWidth = imgTarget.getDrawable().getIntrinsicWidth();
            touchHolder[index].mImageHeight = imgTarget.getDrawable().getIntrinsicHeight();

            // The focus is the frame's centre in the view's own coordinates, where the fit below
            // centres the image: a frame 1081 px wide gives focus x 540.5.
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            final float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
            final float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);

            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + scaledImageCenterX,
                                                     touchHolder[index].mFocusY - scaledImageCenterY);

            imgView.setTag(touchHolder[index]);
        }
        else
        {
            // Resuming keeps scale, rotation, focus and matrix exactly as the last touch left
            // them; nothing is recomputed for the current frame size.
            touchHolder[index] = (TouchHolder) imgView.getTag();
        }

        // Each call builds new detectors bound to this slot's index; they only change the holder's
        // fields, and the touch listener below turns those into a matrix.
        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(),
            new ScaleGestureDetector.OnScaleGestureListener()
            {
                @Override
                public boolean onScale(ScaleGestureDetector detector)
                {
                    // The pinch multiplies the scale, then it is clamped to 0.1 to 10: at 8 a
                    // pinch factor of 1.5 gives 12, stored as 10.
                    touchHolder[index].mScaleFactor *= detector.getScaleFactor();
                    touchHolder[index].mScaleFactor = Math.max(0.1f, Math.min(touchHolder[index].mScaleFactor, 10.0f));
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector)
                {
                    // Returning true accepts the gesture so that onScale calls follow.
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector)
                {
                }
            });

        final RotateGestureDetector mRotateDetector = new RotateGestureDetector(getActivity().getApplicationContext(),
            new RotateGestureDetector.OnRotateGestureListener()
            {
                @Override
                public boolean onRotate(RotateGestureDetector detector)
                {
                    // The detector's delta is subtracted, so mRotationDegrees holds the negated
                    // sum of the deltas over all twists.
                    touchHolder[index].mRotationDegrees -= detector.getRotationDegreesDelta();
                    return true;
                }

                @Override
                public boolean onRotateBegin(RotateGestureDetector detector)
                {
                    return true;
                }

                @Override
                public void onRotateEnd(RotateGestureDetector detector)
                {
                }
            });

        final MoveGestureDetector mMoveDetector = new MoveGestureDetector(getActivity().getApplicationContext(),
            new MoveGestureDetector.OnMoveGestureListener()
            {
                @Override
                public boolean onMove(MoveGestureDetector detector)
                {
                    PointF d = detector.getFocusDelta();
                    // The focus moves by the fingers' focus delta, shifting the drawn image centre
                    // by the same amount.
                    touchHolder[index].mFocusX += d.x;
                    touchHolder[index].mFocusY += d.y;
                    return true;
                }

                @Override
                public boolean onMoveBegin(MoveGestureDetector detector)
                {
                    return true;
                }

                @Override
                public void onMoveEnd(MoveGestureDetector detector)
                {
                }
            });

        final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(final MotionEvent e)
            {
                imgView.setSelected(true);
                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                // A long press opens the chooser; onTouch has already stored this slot's code in
                // currentFrameId.
                getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
            }
        });

        // The image's own bounds and the frame's bounds, both with their origin at 0, 0, for the
        // fit below.
        final RectF drawableRect = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        final RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());

        // For a new holder setRectToRect replaces the whole matrix. It fits the image inside the
        // frame, centered and keeping its aspect ratio: 800 x 600 into 1080 x 1080 scales by 1.35
        // and offsets y by 135. A kept holder's matrix shows as the last touch left it.
        if (newHolder)
        {
            touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        }

        // The fitted or resumed matrix is applied at once, so the picture shows correctly before
        // any touch.
        imgTarget.setImageMatrix(touchHolder[index].mMatrix);

        // Removes the empty slot's chooser click listener; from here a long press opens the
        // chooser instead.
        imgView.setOnClickListener(null);

        imgView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Each event marks this slot current in SSK: index 2, for example, stores
                // currentFrameId frameId + 2, which is 22.
                SSK.getInstance().currentIndex = index;

                if (index == 0)
                {
                    SSK.getInstance().currentFrameId = frameId;
                }
                else if (index == 1)
                {
                    SSK.getInstance().currentFrameId = frameId + 1;
                }
                else
                {
                    SSK.getInstance().currentFrameId = frameId + 2;
                }

                // All four detectors see each event, so scale, rotation and focus can all change
                // during one event before the matrix is rebuilt.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                // Rebuild the image matrix from the current scale, rotation and focus point
                final float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
                final float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

                // The matrix is rebuilt from scratch: scale, turn about the scaled image's centre,
                // then shift that centre onto the focus. An 800 x 600 image at scale 1.35 has
                // centre 540, 405; with focus 540, 540 the shift is 0, 135, the same matrix
                // setRectToRect gave.
                touchHolder[index].mMatrix.reset();
                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees,
                                                      scaledImageCenterX, scaledImageCenterY);
                touchHolder[index].mMatrix
                    .postTranslate(touchHolder[index].mFocusX - scaledImageCenterX,
                                   touchHolder[index].mFocusY - scaledImageCenterY);

                imgTarget.setImageMatrix(touchHolder[index].mMatrix);

                // Consuming each event keeps the rest of the gesture coming to this view.
                return true;
            }
        });
    }
}
