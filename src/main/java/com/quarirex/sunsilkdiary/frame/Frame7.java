/*
 * Displays one picked photo inside a frame and lets touch gestures drag, pinch-scale and rotate
 * it. When its view is built, the fragment registers itself and the chooser with
 * SSK.getInstance(). It sets up gestures immediately if slot 0 already has a bitmap, and otherwise
 * lets a tap reveal the chooser. A result for request code frameId puts the cropped bitmap into
 * slot 0 and clears the tag, so setupTouch fits it as a new image. The slot's transform sits in a
 * TouchHolder that survives activity recreation with the retained fragment and is passed to each
 * rebuilt view as its tag.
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

public class Frame7 extends Fragment {

	/**
	 * Matched as the request code in onActivityResult, and written to currentFrameId both when an
	 * instance is made and when its view is built.
	 */
	private static final int frameId = 14;
	private static final String frameName = "Frame7";
	private static final int layoutId = R.layout.frame_07;

	private FrameLayout fragmentFrame;
	private ImageView imgTouch1;
	private ImageView imgPlaceHolder1;

	/**
	 * One holder per picture slot, with only index 0 in use. Since the fragment is retained, the
	 * holder survives view rebuilds and is restored onto the new imgTouch1 in onCreateView.
	 */
	private TouchHolder[] touchHolder = new TouchHolder[1];

	public Frame7() {
	}

	// fragment instantiation
	public static Frame7 newInstance() {
		Frame7 f = new Frame7();

		SSK.getInstance().currentFrameId = frameId;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment, and therefore touchHolder, across activity recreation, so the new
		// view can pick up the earlier transform.
		setRetainInstance(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only frameId results are acted on, and the slot is updated only when the intent is
		// non-null and has extras.
		switch (requestCode) {
		case frameId:
			// reset tag
			if (imgTouch1.getTag() != null) {
				// A null tag makes setupTouch build a new holder and fit the incoming image,
				// rather than carrying over the previous picture's scale and focus.
				imgTouch1.setTag(null);
			}
			// crop post capture
			Bundle extras = data != null ? data.getExtras() : null;
			if (extras != null) {

				getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);

				// The filtered bitmap is cleared, since setupTouch prefers it over the plain one
				// and would otherwise keep showing the old image.
				SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
				SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
				setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get layout view
		View view = inflater.inflate(layoutId, container, false);

		SSK.getInstance().setCurrentFrameFragment(this);

		// detect mis touch
		getActivity().findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch that reaches the activity's content view removes the selection set by
				// onDown. Returning false leaves the event unconsumed.
				imgTouch1.setSelected(false);
				return false;
			}
		});

		// fragmentFrame belongs to the activity layout, not this one, and its width and height
		// decide the fit and the first focus point.
		fragmentFrame = (FrameLayout) getActivity().findViewById(R.id.fragmentFrame);
		imgPlaceHolder1 = (ImageView) view.findViewById(R.id.imgPlaceHolder1);
		imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
		// A retained holder goes on the new view, so setupTouch keeps the picture's transform.
		imgTouch1.setTag(touchHolder[0]);

		SSK.getInstance().currentFrameId = frameId;

		// load photo chooser
		SSK.getInstance().replaceFragment(R.id.fragmentChoose, Choose.newInstance(), "Choose", false);

		// A bitmap already in slot 0, as after a rebuild, gets gestures straight away. An empty
		// slot only opens the chooser on tap, and setupTouch removes that click listener later.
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

		// The chooser is hidden on every view build, even though the tap or long-press handlers
		// may reveal it afterwards.
		if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE) {
			getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Shows slot index's bitmap in targetView, then builds or restores its TouchHolder. It then
	 * sets a touch listener on touchView that runs four detectors and applies a matrix rebuilt
	 * from the holder. An existing tag on touchView means the earlier transform is kept, and each
	 * call replaces the previous listener.
	 */
	private void setupTouch(final ImageView touchView, final ImageView targetView, int resultId, final int index) {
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
		// A filtered bitmap for the slot, if any, wins over the plain bitmap.
		if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null) {
			targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
		} else {
			targetView.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
		}

		// create or use current holder
		boolean newHolder = touchView.getTag() == null;
		if (newHolder) {
			// The fitted scale is the smaller ratio of frame size to image size. A 400x300 image
			// in a 720x960 frame gets min(1.8, 3.2) = 1.8.
			touchHolder[index] = new TouchHolder();
			touchHolder[index].mMatrix = new Matrix();
			// The scale of the fit below, so the first touch keeps the fitted size.
			touchHolder[index].mScaleFactor = Math.min((float) fragmentFrame.getWidth() / targetView.getDrawable().getIntrinsicWidth(),
					(float) fragmentFrame.getHeight() / targetView.getDrawable().getIntrinsicHeight());
			touchHolder[index].mRotationDegrees = 0.f;
			// Keeping the intrinsic size lets every later event find the image centre without
			// reading the drawable.
			touchHolder[index].mImageWidth = targetView.getDrawable().getIntrinsicWidth();
			touchHolder[index].mImageHeight = targetView.getDrawable().getIntrinsicHeight();

			// The focus begins at the frame centre in the view's own coordinates, where the fit
			// below centres the image. A 720x960 frame gives (360, 480).
			touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
			touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;

			float imageCenterX = touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor / 2;
			float imageCenterY = touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor / 2;

			touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
			touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX + imageCenterX, touchHolder[index].mFocusY - imageCenterY);

			// Putting the holder in the tag marks the slot as set up, so later calls reuse it and
			// skip the first fit.
			touchView.setTag(touchHolder[index]);
		} else {
			// reuse the holder stored on the view
			touchHolder[index] = (TouchHolder) touchView.getTag();
		}

		// These detectors are locals captured by the touch listener, so every setupTouch call
		// starts them with fresh state.
		final ScaleGestureDetector mScaleDetector;
		final RotateGestureDetector mRotateDetector;
		final MoveGestureDetector mMoveDetector;
		final GestureDetector mGestureDetector;

		// New ScaleGestureDetector
		mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Successive pinch factors multiply. Steps of 1.5 then 0.8 turn 1.8 into 2.16, and
				// the clamp holds the result within 0.1 to 10.
				touchHolder[index].mScaleFactor *= detector.getScaleFactor();

				// Don't let the object get too small or too large.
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

		// New RotateGestureDetector
		mRotateDetector = new RotateGestureDetector(getActivity().getApplicationContext(), new RotateGestureDetector.OnRotateGestureListener() {
			@Override
			public boolean onRotate(RotateGestureDetector detector) {
				// Subtracting the delta turns the stored angle against the detector's sign. The
				// total keeps growing with no wrap at 360.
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

		// New MoveGestureDetector
		mMoveDetector = new MoveGestureDetector(getActivity().getApplicationContext(), new MoveGestureDetector.OnMoveGestureListener() {
			@Override
			public boolean onMove(MoveGestureDetector detector) {
				// Move deltas accumulate. A focus at (360, 480) dragged by (20, -15) ends at (380,
				// 465).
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

		// New GestureDetector
		mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Each first finger down marks touchView selected, and the content-view listener
				// set in onCreateView unmarks it.
				touchView.setSelected(true);

				return super.onDown(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// A long press shows the chooser again so that the slot's photo can be swapped.
				getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.VISIBLE);
			}
		});

		// a new holder's image is scaled and centered; a kept one shows as the last touch left it
		RectF rectDrawable = new RectF(0, 0, touchHolder[index].mImageWidth, touchHolder[index].mImageHeight);
		RectF rectView = new RectF(0, 0, fragmentFrame.getWidth(), fragmentFrame.getHeight());
		if (newHolder) {
			// setRectToRect overwrites the matrix with a centred scale-to-fit. That equals the
			// matrix rebuilt from the holder's starting scale and frame-centre focus, so the
			// picture does not jump on the first touch.
			touchHolder[index].mMatrix.setRectToRect(rectDrawable, rectView, Matrix.ScaleToFit.CENTER);
		}
		targetView.setImageMatrix(touchHolder[index].mMatrix);

		// Removes the click listener that onCreateView added for an empty slot.
		touchView.setOnClickListener(null);
		touchView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Stores the last touched slot in shared state.
				SSK.getInstance().currentIndex = index;

				// All four detectors see every event, so scaling, rotating and moving can happen
				// in one gesture. They only change the holder, and the matrix is rebuilt after
				// they run.
				mScaleDetector.onTouchEvent(event);
				mRotateDetector.onTouchEvent(event);
				mMoveDetector.onTouchEvent(event);
				mGestureDetector.onTouchEvent(event);

				// The matrix is recomputed from zero on each event: scale, then rotate about the
				// scaled centre, then translate that centre onto the focus. A 400x300 image at
				// scale 2 has centre (400, 300), so with focus (360, 480) the translation is (-40,
				// 180).
				float imageCenterX = touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor / 2;
				float imageCenterY = touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor / 2;

				touchHolder[index].mMatrix.reset();
				touchHolder[index].mMatrix.postScale(touchHolder[index].mScaleFactor, touchHolder[index].mScaleFactor);
				touchHolder[index].mMatrix.postRotate(touchHolder[index].mRotationDegrees, imageCenterX, imageCenterY);
				touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX - imageCenterX, touchHolder[index].mFocusY - imageCenterY);
				targetView.setImageMatrix(touchHolder[index].mMatrix);

				// Consuming the event keeps it from the content-view listener that would clear the
				// selection.
				return true;
			}
		});
	}

	/**
	 * Per-slot transform: the matrix set on the image, the scale, angle and focus it is rebuilt
	 * from, and the intrinsic size used for the image centre.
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
