/*
 * Shows two user-picked pictures in a two-slot layout and lets the user pan, pinch-zoom and rotate
 * each one by touch. An empty slot opens the Choose fragment on click, and a result arriving in
 * onActivityResult with that slot's request code stores the crop in the shared SSK bitmap slot and
 * calls setupTouch. setupTouch waits for the frame to be laid out, shows the filtered bitmap if
 * there is one, fits it centred, and attaches detectors that write scale, rotation and focus into
 * the slot's TouchHolder. Each touch event then rebuilds the image matrix from those fields. The
 * fragment is retained, so the holder array outlives its views, and onCreateView hands each holder
 * back to its new touch view as a tag.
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

public class Frame3 extends Fragment {
	private FrameLayout fragmentFrame;
	/**
	 * Slot 0 pairs imgTouch1 with imgPlaceHolder1 and slot 1 pairs imgTouch2 with imgPlaceHolder2.
	 * The touch view takes clicks and gestures, and the placeholder draws the bitmap through its
	 * image matrix.
	 */
	private ImageView imgPlaceHolder1, imgPlaceHolder2;
	private ImageView imgTouch1, imgTouch2;

	/**
	 * Id of slot 0, while slot 1 uses frameId + 1. onActivityResult's switch expects exactly these
	 * two values as request codes and ignores any other.
	 */
	private static final int frameId = 7;
	private static final int layoutId = R.layout.frame_03;
	private static final String frameName = "Frame2";

	/**
	 * One holder per slot, null until setupTouch first runs for it. Listeners read the holder
	 * through the array by index, so a holder replaced later is the one they use.
	 */
	private TouchHolder[] touchHolder = new TouchHolder[2];

	/**
	 * Static Holder for Matrix. Retains information on the current
	 * translation,rotation & scale of the Matrix.
	 */
	static class TouchHolder {
		/**
		 * Rebuilt from the fields below on every touch event and handed to the placeholder as its
		 * image matrix.
		 */
		private Matrix mMatrix;
		/**
		 * Point in the touch view's coordinates where the centre of the scaled image is placed.
		 * Each move adds the finger focus delta.
		 */
		private float mFocusX, mFocusY;
		private float mScaleFactor, mRotationDegrees;
		/**
		 * Intrinsic drawable size taken when the holder was built, used to find the scaled image
		 * centre.
		 */
		private int mImageWidth, mImageHeight;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so touchHolder, when the activity is re-created (for example on
		// rotation). Only the views are rebuilt, in onCreateView.
		this.setRetainInstance(true);
	}

	public static Frame3 newInstance() {
		Frame3 fragment = new Frame3();
		SSK.getInstance().currentFrameId = frameId;
		return fragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent, or one without extras, leaves pictureData null, which skips the picture
		// update for either slot.
		Bundle pictureData = data != null ? data.getExtras() : null;
		switch (requestCode) {
		case frameId: {
			// Clearing the tag makes setupTouch build a fresh holder, so a new picture starts at
			// the fitted scale and rotation 0. This happens even when no picture came back.
			if (imgTouch1.getTag() != null)
				imgTouch1.setTag(null);
			if (pictureData != null) {
				getActivity().findViewById(R.id.fragmentChoose).setVisibility(
						View.GONE);
				// Dropping the filtered copy makes setupTouch show the new raw crop rather than a
				// filter made from the previous picture.
				SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
				SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
				setupTouch(imgTouch1, imgPlaceHolder1, requestCode, 0);
			}
			break;
		}
		case frameId + 1: {
			if (imgTouch2.getTag() != null)
				imgTouch2.setTag(null);
			if (pictureData != null) {
				getActivity().findViewById(R.id.fragmentChoose).setVisibility(
						View.GONE);
				SSK.getInstance().getPlaceHoldersBitmapFilter()[1] = null;
				SSK.getInstance().getPlaceHoldersBitmap()[1] = SSK.getInstance().currentCropBitmap;
				setupTouch(imgTouch2, imgPlaceHolder2, requestCode, 1);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(layoutId, container, false);
		SSK.getInstance().setCurrentFrameFragment(this);

		// Any touch on the activity content clears the first slot's selected state. Returning
		// false leaves the event unconsumed, so it still reaches the views below.
		getActivity().findViewById(android.R.id.content).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						imgTouch1.setSelected(false);
						return false;
					}
				});

		fragmentFrame = (FrameLayout) getActivity().findViewById(
				R.id.fragmentFrame);

		imgPlaceHolder1 = (ImageView) view.findViewById(R.id.imgPlaceHolder1);
		imgPlaceHolder2 = (ImageView) view.findViewById(R.id.imgPlaceHolder2);

		imgTouch1 = (ImageView) view.findViewById(R.id.imgTouch1);
		imgTouch2 = (ImageView) view.findViewById(R.id.imgTouch2);
		// Retained holders go on the new views, so setupTouch keeps each picture's transform.
		imgTouch1.setTag(touchHolder[0]);
		imgTouch2.setTag(touchHolder[1]);
		// Resets the id to slot 0 each time the views are built, whatever slot an earlier touch or
		// click had selected.
		SSK.getInstance().currentFrameId = frameId;
		// A slot that already holds a bitmap, as when views are rebuilt, goes straight to touch
		// setup. An empty slot waits for a click instead, and setupTouch removes that click
		// listener once a picture arrives.
		if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null) {
			setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
		} else {
			imgTouch1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the slot before the chooser opens, so its result comes back under
					// request code 7.
					SSK.getInstance().currentFrameId = frameId;
					SSK.getInstance().replaceFragment(R.id.fragmentChoose,
							Choose.newInstance(), "Choose", false);
					getActivity().findViewById(R.id.fragmentChoose)
							.setVisibility(View.VISIBLE);
				}
			});
		}

		if (SSK.getInstance().getPlaceHoldersBitmap()[1] != null) {
			setupTouch(imgTouch2, imgPlaceHolder2, frameId + 1, 1);
		} else {
			imgTouch2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same as slot 0, but the recorded id is frameId + 1, which routes the picked
					// picture to the second placeholder.
					SSK.getInstance().currentFrameId = frameId + 1;
					SSK.getInstance().replaceFragment(R.id.fragmentChoose,
							Choose.newInstance(), "Choose", false);
					getActivity().findViewById(R.id.fragmentChoose)
							.setVisibility(View.VISIBLE);
				}
			});
		}

		// The chooser starts hidden whenever these views are built. A click on an empty slot or a
		// long press shows it again.
		if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE) {
			getActivity().findViewById(R.id.fragmentChoose).setVisibility(
					View.GONE);
		}
		return view;
	}

	/**
	 * Needs the slot's bitmap in SSK to be set, because the fit reads the drawable's intrinsic
	 * size. The posted retry captures the same arguments, so it runs the whole setup once the
	 * frame has a size.
	 */
	private void setupTouch(final ImageView touchView,
			final ImageView targetView, final int resultId, final int index) {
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

		// A filtered version of the slot takes priority over the raw crop.
		if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null) {
			targetView.setImageBitmap(SSK.getInstance()
					.getPlaceHoldersBitmapFilter()[index]);
		} else {
			targetView.setImageBitmap(SSK.getInstance()
					.getPlaceHoldersBitmap()[index]);
		}

		// A null tag means a new picture or a first setup. A set tag carries a retained holder
		// whose transform is reused unchanged.
		boolean newHolder = touchView.getTag() == null;
		if (newHolder) {
			touchHolder[index] = new TouchHolder();
			touchHolder[index].mMatrix = new Matrix();
			// The scale of the fit below, so the first touch keeps the fitted size.
			touchHolder[index].mScaleFactor = Math.min(
					(float) fragmentFrame.getWidth() / targetView.getDrawable().getIntrinsicWidth(),
					(float) fragmentFrame.getHeight() / targetView.getDrawable().getIntrinsicHeight());
			touchHolder[index].mRotationDegrees = 0.f;

			touchHolder[index].mImageWidth = targetView.getDrawable()
					.getIntrinsicWidth();
			touchHolder[index].mImageHeight = targetView.getDrawable()
					.getIntrinsicHeight();
			// The start focus is the centre of fragmentFrame in the view's own coordinates, where
			// the fit below centres the image, so a width of 1081 gives 540.5.
			touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
			touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;
			// Apply transformations from the TouchHolder object
			float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
			float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

			touchHolder[index].mMatrix.postScale(
					touchHolder[index].mScaleFactor,
					touchHolder[index].mScaleFactor);
			touchHolder[index].mMatrix.postTranslate(
					touchHolder[index].mFocusX + scaledImageCenterX,
					touchHolder[index].mFocusY - scaledImageCenterY);

			touchView.setTag(touchHolder[index]);
		} else {
			touchHolder[index] = (TouchHolder) touchView.getTag();
		}

		final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(
				getActivity().getApplicationContext(),
				new ScaleGestureDetector.OnScaleGestureListener() {

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// The scale multiplies by each step's factor and is then clamped to
						// 0.1..10. For example, at 8 a step of 1.5 gives 12, which is stored as
						// 10.
						touchHolder[index].mScaleFactor *= detector
								.getScaleFactor();
						// Don't let the object get too small or too large.
						touchHolder[index].mScaleFactor = Math
								.max(0.1f, Math.min(
										touchHolder[index].mScaleFactor, 10f));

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

		final RotateGestureDetector mRotateDetector = new RotateGestureDetector(
				getActivity().getApplicationContext(),
				new RotateGestureDetector.OnRotateGestureListener() {

					@Override
					public boolean onRotate(RotateGestureDetector detector) {
						// Rotation accumulates the negated detector delta in degrees, with no
						// bound or wrap.
						touchHolder[index].mRotationDegrees -= detector
								.getRotationDegreesDelta();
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

		final MoveGestureDetector mMoveDetector = new MoveGestureDetector(
				getActivity().getApplicationContext(),
				new MoveGestureDetector.OnMoveGestureListener() {

					@Override
					public boolean onMove(MoveGestureDetector detector) {
						// Panning moves only the focus. The matrix picks up the change on the same
						// touch event.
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

		final GestureDetector mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						// Marks the touched slot as selected on each finger-down.
						touchView.setSelected(true);
						return super.onDown(e);
					}

					@Override
					public void onLongPress(MotionEvent e) {
						// A long press shows the chooser again. The touch listener has already set
						// currentFrameId for this slot, so the chooser opens under this slot's id.
						getActivity().findViewById(R.id.fragmentChoose)
								.setVisibility(View.VISIBLE);
					}
				});

		// For a new holder setRectToRect overwrites the matrix built above. The image first
		// appears fitted and centred in the frame, and the first touch rebuilds the matrix from
		// the holder fields. A kept holder's matrix shows as the last touch left it.
		RectF drawableRect = new RectF(0, 0, touchHolder[index].mImageWidth,
				touchHolder[index].mImageHeight);
		RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(),
				fragmentFrame.getHeight());
		if (newHolder) {
			touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect,
					Matrix.ScaleToFit.CENTER);
		}
		targetView.setImageMatrix(touchHolder[index].mMatrix);

		// Removes the empty-slot click listener, so touches now transform the picture instead of
		// opening the chooser.
		touchView.setOnClickListener(null);
		touchView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch makes this the current slot in SSK, using the id that
				// onActivityResult maps back to it.
				SSK.getInstance().currentIndex = index;
				if (index == 0)
					SSK.getInstance().currentFrameId = frameId;
				else
					SSK.getInstance().currentFrameId = frameId + 1;
				// Every event goes to all four detectors, which update the holder fields before
				// the matrix is rebuilt below.
				mScaleDetector.onTouchEvent(event);
				mRotateDetector.onTouchEvent(event);
				mMoveDetector.onTouchEvent(event);
				mGestureDetector.onTouchEvent(event);
				// Apply transformations from the TouchHolder object
				float scaledImageCenterX = (touchHolder[index].mImageWidth * touchHolder[index].mScaleFactor) / 2;
				float scaledImageCenterY = (touchHolder[index].mImageHeight * touchHolder[index].mScaleFactor) / 2;

				// Rebuilt from scratch on each event: scale about the origin, rotate around the
				// scaled image centre, then move that centre onto the focus. With scale 1.08, a
				// 1000×500 image and focus (540, 540), the translation is (0, 270), so the image
				// spans y 270 to 810.
				touchHolder[index].mMatrix.reset();
				touchHolder[index].mMatrix.postScale(
						touchHolder[index].mScaleFactor,
						touchHolder[index].mScaleFactor);

				touchHolder[index].mMatrix.postRotate(
						touchHolder[index].mRotationDegrees, scaledImageCenterX,
						scaledImageCenterY);
				touchHolder[index].mMatrix.postTranslate(
						touchHolder[index].mFocusX - scaledImageCenterX,
						touchHolder[index].mFocusY - scaledImageCenterY);

				targetView.setImageMatrix(touchHolder[index].mMatrix);

				// Consuming the event keeps the later moves and extra pointers of the gesture
				// coming to this listener.
				return true;
			}
		});
	}
}
