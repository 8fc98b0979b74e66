/*
 * Displays three user-chosen pictures in one frame layout and lets the user scale, rotate and drag
 * each one by touch. Each slot pairs a touch view, which takes the gestures, with a placeholder
 * view, which draws the bitmap. A slot's request code is frameId plus its index: 9, 10 or 11.
 * Bitmaps are held in SSK's shared arrays: tapping an empty slot opens the Choose fragment, and
 * onActivityResult stores SSK's current crop in that slot before setupTouch shows it. Per-slot
 * transform state lives in a TouchHolder held both in touchHolder and as the touch view's tag, and
 * the retained fragment keeps it when the view is rebuilt.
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

public class Frame4 extends Fragment {
    private static final String frameName = Frame4.class.getSimpleName();
    private static final int layoutId = R.layout.frame_04;
    /**
     * Request code of the first slot. The second and third slots use frameId + 1 and frameId + 2,
     * and the same numbers are written to SSK.currentFrameId.
     */
    private static final int frameId = 9;

    /**
     * Comes from the activity, not from this fragment's layout. Its width and height set the fit,
     * the starting scale and the starting focus of every picture.
     */
    private FrameLayout fragmentFrame;

    private ImageView imgPlaceHolder1;
    private ImageView imgPlaceHolder2;
    private ImageView imgPlaceHolder3;

    private ImageView imgTouch1;
    private ImageView imgTouch2;
    private ImageView imgTouch3;

    /**
     * One holder per slot, indexed 0 to 2 like the SSK bitmap arrays. An entry stays null until
     * setupTouch first builds it for that slot.
     */
    private TouchHolder[] touchHolder;

    /**
     * Transform state of one slot. The touch listener rebuilds mMatrix from the scale, rotation
     * and focus on every event. mImageWidth and mImageHeight hold the drawable's intrinsic size,
     * measured when the holder was made.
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

    public Frame4() {
        // Three entries, matching the three slots, so setupTouch must only be called with index 0,
        // 1 or 2.
        touchHolder = new TouchHolder[3];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so touchHolder, when the activity is re-created; only the views
        // are inflated again in onCreateView.
        setRetainInstance(true);
    }

    public static Frame4 newInstance() {
        Frame4 fragment = new Frame4();
        // Points SSK's frame id at the first slot as soon as the fragment is created, before any
        // view exists.
        SSK.getInstance().currentFrameId = frameId;
        return fragment;
    }
    /**
     * Routes a result to its slot by request code, and ignores any other code. Clearing the tag
     * first makes setupTouch build a fresh holder, so a new picture starts fitted and centred
     * instead of keeping the old transform. If the result has no extras, the tag is still cleared
     * but the slot's bitmap is left unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Bundle extras = data.getExtras();
        switch (requestCode){
            case frameId:
                if(imgTouch1.getTag() != null){
                    imgTouch1.setTag(null);
                }
                if(extras != null) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    // Drops the slot's filtered bitmap, because setupTouch prefers a filtered
                    // bitmap and would otherwise keep showing the old picture.
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch1, imgPlaceHolder1, requestCode, 0);

                }
                break;
            case frameId + 1:
                if(imgTouch2.getTag() != null){
                    imgTouch2.setTag(null);
                }
                if(extras != null) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[1] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[1] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch2, imgPlaceHolder2, requestCode, 1);
                }
                break;
            case frameId + 2:
                if(imgTouch3.getTag() != null){
                    imgTouch3.setTag(null);
                }
                if(extras != null) {
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
                    SSK.getInstance().getPlaceHoldersBitmapFilter()[2] = null;
                    SSK.getInstance().getPlaceHoldersBitmap()[2] = SSK.getInstance().currentCropBitmap;
                    setupTouch(imgTouch3, imgPlaceHolder3, requestCode, 2);
                }
                break;
        }
    }

    /**
     * Runs every time the view is rebuilt, so SSK's bitmap arrays, not view state, decide which
     * slots show a picture and which wait for a tap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_04, container, false);
        SSK.getInstance().setCurrentFrameFragment(this);
        fragmentFrame = (FrameLayout)getActivity().findViewById(R.id.fragmentFrame);


        imgPlaceHolder1 = (ImageView)view.findViewById(R.id.imgPlaceHolder1);
        imgPlaceHolder2 = (ImageView)view.findViewById(R.id.imgPlaceHolder2);
        imgPlaceHolder3 = (ImageView)view.findViewById(R.id.imgPlaceHolder3);

        imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
        imgTouch2 = (ImageView) view.findViewById(R.id.imgTouch2);
        imgTouch3 = (ImageView) view.findViewById(R.id.imgTouch3);
        // Retained holders go on the new views, so setupTouch keeps each picture's transform.
        imgTouch1.setTag(touchHolder[0]);
        imgTouch2.setTag(touchHolder[1]);
        imgTouch3.setTag(touchHolder[2]);

        // Resets the shared id to the first slot each time the view is built; a tap or touch on
        // another slot sets it again.
        SSK.getInstance().currentFrameId = frameId;

        // A filled slot goes straight to setupTouch. An empty slot only gets a click listener,
        // which setupTouch removes once a picture arrives.
        if(SSK.getInstance().getPlaceHoldersBitmap()[0] != null){
            setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
        }else {
            imgTouch1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks this slot as current in SSK before the chooser is shown;
                    // onActivityResult expects the same numbers, 9 to 11, as request codes.
                    SSK.getInstance().currentFrameId = frameId;
                    SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        if(SSK.getInstance().getPlaceHoldersBitmap()[1] != null){

            setupTouch(imgTouch2, imgPlaceHolder2, frameId + 1, 1);
        }else {
            imgTouch2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SSK.getInstance().currentFrameId = frameId + 1;
                    SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);
                    getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
                }
            });
        }

        if(SSK.getInstance().getPlaceHoldersBitmap()[2] != null){
            setupTouch(imgTouch3, imgPlaceHolder3, frameId + 2, 2);
        }else {
            imgTouch3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SSK.getInstance().currentFrameId = frameId + 2;
                    SSK.getInstance().replaceFragment(R.id.fragmentChoose, new Choose().newInstance(), "Choose", false);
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
     * Shows slot index's bitmap in targetView and wires touchView's gestures to transform it. A
     * null tag on touchView means a new holder fitted to fragmentFrame; otherwise the tagged
     * holder and its matrix are reused. SSK's bitmap for the slot must be set first, because the
     * fit reads the drawable's intrinsic size.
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
        // When SSK holds a filtered version for this slot, it is shown in place of the plain
        // bitmap.
        if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null) {
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
        } else {
            targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
        }

        // The tag serves as the set-up flag: onActivityResult clears it for a new picture, and
        // onCreateView restores it from the retained array.
        boolean newHolder = touchView.getTag() == null;
        if (newHolder) {
            touchHolder[index] = new TouchHolder();
            touchHolder[index].mMatrix = new Matrix();
            // The scale of the fit below, so the first touch keeps the fitted size.
            touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / targetView.getDrawable().getIntrinsicWidth(),
                    (float) fragmentFrame.getHeight() / targetView.getDrawable().getIntrinsicHeight());
            touchHolder[index].mRotationDegrees = 0.f;
            // The intrinsic size is read once, here. For a 2000 x 1000 picture in a 1080 x 1600
            // frame, the scale above is min(0.54, 1.6) = 0.54.
            touchHolder[index].mImageWidth = targetView.getDrawable().getIntrinsicWidth();
            touchHolder[index].mImageHeight = targetView.getDrawable().getIntrinsicHeight();
            // Starts the focus at the centre of fragmentFrame in the view's own coordinates, where
            // the fit below centres the image. For example, a 1080 x 1600 frame gives (540, 800).
            touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
            touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

            // Half the scaled image size: in that example, 2000 x 0.54 / 2 = 540 and 1000 x 0.54 /
            // 2 = 270.
            float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
            float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;
            touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
            touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + scaledImageCenterX, touchHolder[index].mFocusY - scaledImageCenterY);
            // The array entry and the tag refer to the same holder object.
            touchView.setTag(touchHolder[index]);
        } else {
            // Points the array back at the holder carried by the view, since the listeners below
            // read touchHolder[index] each time an event arrives.
            touchHolder[index] = (Frame4.TouchHolder) touchView.getTag();
        }

        // Each setupTouch call creates new detectors and listeners; all of them act on whatever
        // holder touchHolder[index] holds at the moment.
        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        touchHolder[index].mScaleFactor *= detector.getScaleFactor();
                        // Clamps the running scale to 0.1 to 10. For example, 9.0 times a pinch
                        // factor of 1.5 gives 13.5, which is cut to 10.0.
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
                        // Builds up the angle by subtracting each reported delta. The angle is
                        // never wrapped, so it can pass 360.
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
                        // A drag moves the focus point, which the touch listener uses as the
                        // position of the image centre.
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

        // Only two callbacks are used: a touch marks the slot as selected, and a long press shows
        // the chooser again so a filled slot can be replaced.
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

        // Maps the whole intrinsic picture, from the origin, onto the whole of fragmentFrame.
        RectF drawableRect = new RectF(0, 0,
                touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
        RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());
        // For a new holder, fits the whole drawable centred inside fragmentFrame, replacing the
        // matrix's previous contents. This is what is shown until the first touch event. A kept
        // holder's matrix shows as the last touch left it.
        if (newHolder) {
            touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        }
        // The matrix is applied for kept holders too, so a rebuilt view shows the picture where
        // the user left it.
        targetView.setImageMatrix(touchHolder[index].mMatrix);

        // Removes the empty-slot tap that opened the chooser; after this, a long press does that
        // instead.
        touchView.setOnClickListener(null);

        // Every event on the slot feeds all four detectors, then the matrix is rebuilt: scale,
        // rotate about the centre of the scaled image, then translate that centre onto the focus.
        // With scale 0.54 on 2000 x 1000, the centre is (540, 270), and a focus of (540, 800)
        // gives a shift of (0, 530). Returning true keeps the rest of the gesture coming here.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch marks this slot as current in SSK: index 0, 1 or 2, with id 9, 10 or
                // 11 respectively.
                SSK.getInstance().currentIndex = index;
                if(index == 0) {
                    SSK.getInstance().currentFrameId = frameId;
                } else if(index == 1){
                    SSK.getInstance().currentFrameId = frameId + 1;
                }else {
                    SSK.getInstance().currentFrameId = frameId + 2;
                }

                // Scale, rotate and move each change a different holder field, so the order they
                // run in does not change the result.
                mScaleDetector.onTouchEvent(event);
                mRotateDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
                float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

                // The reset is needed because the matrix is rebuilt from the stored totals; adding
                // the new transform onto the old matrix would apply it twice.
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
