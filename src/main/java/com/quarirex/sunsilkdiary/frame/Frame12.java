/*
 * Lets the user fill one picture slot and place the picture inside the frame by dragging, pinching
 * and twisting. onCreateView loads the chooser fragment, then either calls setupTouch for a bitmap
 * already stored in SSK slot 0 or makes a tap on the empty slot show the chooser.
 * onActivityResult, for request code frameId, stores the cropped bitmap in slot 0 and calls
 * setupTouch. The slot's transform lives in a TouchHolder, held in touchHolder and tagged on the
 * touch view, and each touch event rebuilds the image matrix from it.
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
 * Retained across activity recreation (see onCreate), so touchHolder outlives the views, and
 * onCreateView assigns the view fields again.
 */
public class Frame12 extends Fragment
{
    private static final int layoutId = R.layout.frame_12;
    /**
     * Request code of the single slot and the value stored in currentFrameId for it.
     */
    private static final int frameId = 23;
    private static final String frameName = "Frame12";
    private ImageView imgPlaceHolder1;
    private ImageView imgTouch1;
    /**
     * One entry, null until setupTouch first runs for slot 0; it survives with the retained
     * fragment.
     */
    private TouchHolder[] touchHolder = new TouchHolder[1];
    private FrameLayout fragmentFrame;

    /**
     * Gesture state for the slot: the focus is where the scaled image's centre is drawn, the scale
     * is kept within 0.1 to 10, and the rotation accumulates twist; mMatrix is rebuilt from these
     * on each touch.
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
        // Keeps this instance and its touchHolder when the activity is recreated; only the views
        // are rebuilt.
        setRetainInstance(true);
    }

    public static Frame12 newInstance()
    {
        Frame12 frame = new Frame12();
        // Marks this frame's slot as current before any view exists.
        SSK.getInstance().currentFrameId = frameId;
        return frame;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only this frame's request code is handled; any other code leaves the slot unchanged.
        switch (requestCode)
        {
            case frameId:
                // Clearing the tag makes setupTouch start the new picture fitted, at rotation 0.
                if (imgTouch1.getTag() != null)
                {
                    imgTouch1.setTag(null);
                }

                Bundle pictureData = data.getExtras();

                if (pictureData != null)
                {
                    // The chooser is hidden once a picture arrives.
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    // Dropping the filtered bitmap makes setupTouch show the new unfiltered crop.
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
                    // The stored crop is what onCreateView restores when the view is built again.
                    SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frame_12, container, false);

        SSK.getInstance().setCurrentFrameFragment(this);

        // The content view's listener runs for touches that no child consumes; imgTouch1 consumes
        // its own, so only touches elsewhere clear its selection. Returning false leaves the event
        // unhandled.
        getActivity().findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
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
        // The chooser fragment is loaded each time the view is built, but the check below hides it
        // until a tap or long press shows it.
        SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);

        // A stored bitmap goes straight to touch handling; setupTouch also removes any click
        // listener from the touch view.
        if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null)
        {
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        }
        else
        {
            // An empty slot's tap only shows the already-loaded chooser; currentFrameId was set to
            // frameId above.
            imgTouch1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        // Whatever state the chooser container was left in, the frame opens with it hidden.
        if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE)
        {
            getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Shows slot index's picture in imgTarget and makes imgView's touches move, scale and rotate
     * it. It resumes the TouchHolder tagged on imgView or, when the tag is null, makes a new one
     * fitted to fragmentFrame; resultId is only passed on when the call is retried.
     */
    private void setupTouch(final ImageView imgView, ImageView imgTarget, final int resultId, final int index)
    {
        // Before layout (a view built again, e.g. after the screen turns) the frame's size reads
        // 0, so the setup waits until the frame has been laid out.
        if (fragmentFrame.getWidth() == 0)
        {
            // The retry runs after the queued layout pass and posts itself again while the width
            // is still 0.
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

        // A null tag means a first setup or a freshly picked picture; otherwise the tagged holder
        // is resumed.
        boolean newHolder = imgView.getTag() == null;
        if (newHolder)
        {
            // The sizes below are read from imgTarget's drawable, which needs the bitmap set above
            // to be non-null.
            touchHolder[index] = new TouchHolder();
            touchHolder[index].mMatrix = new Matrix();
            // The scale of the fit below, so the first touch keeps the fitted size.
            touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / imgTarget.getDrawable().getIntrinsicWidth(),
                    (float) fragmentFrame.getHeight() / imgTarget.getDrawable().getIntrinsicHeight());
            touchHolder[index].mRotationDegrees = 0.f;
            touchHolder[index].mImageWidth = imgTarget.getDrawable().getIntrinsicWidth();
            touchHolder[index].mImageHeight = imgTarget.getDrawable().getIntrinsicHeight();

            // The frame's centre in the view's own coordinates, where the fit below centres the
            // image: a frame 1081 px wide gives focus x 540.5.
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
            // The resumed holder keeps its scale, rotation, focus and matrix as the last touch
            // left them, whatever the frame size is now.
            touchHolder[index] = (TouchHolder) imgView.getTag();
        }

        // New detectors are built on each call; their listeners only change the holder's fields,
        // and onTouch below turns those into a matrix.
        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(),
            new ScaleGestureDetector.OnScaleGestureListener()
            {
                @Override
                public boolean onScale(ScaleGestureDetector detector)
                {
                    // Pinch factors multiply, then the result is clamped: at 0.2 a factor of 0.4
                    // gives 0.08, stored as 0.1.
                    touchHolder[index].mScaleFactor *= detector.getScaleFactor();
                    touchHolder[index].mScaleFactor = Math.max(0.1f, Math.min(touchHolder[index].mScaleFactor, 10.0f));
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector)
                {
                    // Returning true accepts the pinch so onScale calls follow.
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
                    // Subtracting each delta makes mRotationDegrees the negated running total of
                    // the twists.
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
                    // The drawn image centre follows the fingers' focus by the same offset.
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
                // A touch going down marks the touch view selected; a touch that the content view
                // receives clears it again.
                imgView.setSelected(true);
                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                // A long press shows the chooser even when the slot already holds a picture.
                getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
            }
        });

        // The image's bounds and the frame's bounds, both starting at 0, 0, for the fit below.
        final RectF drawableRect = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        final RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());

        // Replaces a new holder's whole matrix with a centered, aspect-keeping fit. For example,
        // 800 x 600 into 1080 x 1080 scales by 1.35 and offsets y by 135. A kept holder's matrix
        // shows as the last touch left it.
        if (newHolder)
        {
            touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        }

        // Applied before any touch, so the picture shows fitted or as it was left.
        imgTarget.setImageMatrix(touchHolder[index].mMatrix);

        // The empty slot's tap listener is removed; a long press opens the chooser from now on.
        imgView.setOnClickListener(null);

        imgView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the index is recorded here; this fragment stores currentFrameId only in
                // newInstance and onCreateView.
                SSK.getInstance().currentIndex = index;

                // All four detectors see each event, so several gestures can change the holder in
                // one event before the rebuild.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                // Rebuild the image matrix from the current scale, rotation and focus point
                final float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
                final float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

                // Scale first, then turn about the scaled image's centre, then move that centre
                // onto the focus. A 600 x 800 image in a 1080 x 1080 frame has scale 1.35 and
                // centre 405, 540; focus 540, 540 gives a shift of 135, 0, matching the fit.
                touchHolder[index].mMatrix.reset();
                touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
                touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees,
                                                      scaledImageCenterX, scaledImageCenterY);
                touchHolder[index].mMatrix
                    .postTranslate(touchHolder[index].mFocusX - scaledImageCenterX,
                                   touchHolder[index].mFocusY - scaledImageCenterY);

                imgTarget.setImageMatrix(touchHolder[index].mMatrix);

                // Consuming each event keeps the later events of the gesture coming to this view.
                return true;
            }
        });
    }
}
