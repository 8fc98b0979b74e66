/*
 * Holds two pictures in one frame layout, each of which the user can pinch, twist and drag.
 * Bitmaps, the active slot and the frame id are shared through the SSK singleton. An empty slot's
 * click opens the Choose fragment, and onActivityResult puts the returned crop into the slot named
 * by the request code. setupTouch fits a new picture to the frame container, keeps its transform
 * in a TouchHolder and connects scale, rotate, move and tap detectors to the slot's touch view.
 * Each touch rebuilds the matrix from that state. Because the fragment is retained and holders
 * ride on the view tags, a recreated view shows each picture as it was left.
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

public class Frame9 extends Fragment {

	private static final String frameName = "Frame2";
	private static final int layoutId = R.layout.frame_09;
	/**
	 * The two slots answer to this value and the next one, 17 and 18, both as request codes and as
	 * SSK's current frame id.
	 */
	private static final int frameId = 17;

	/**
	 * Each placeholder shows a slot's bitmap through its image matrix; the touch view above it
	 * receives the gestures and stores the slot's holder as its tag.
	 */
	private ImageView imgPlaceHolder1;
	private ImageView imgPlaceHolder2;
	private ImageView imgTouch1;
	private ImageView imgTouch2;
	/**
	 * Container whose laid-out size sets the fit and the frame the focus is measured in.
	 */
	private FrameLayout fragmentFrame;

	/**
	 * Per-slot transform. After the first touch, scale, rotation and focus are the lasting state,
	 * and mMatrix is recomputed from them each event.
	 */
	static class TouchHolder {
		private Matrix mMatrix;
		private float mScaleFactor;
		private float mRotationDegrees;
		private int mImageWidth;
		private int mImageHeight;
		/**
		 * Where the scaled image's centre lies in container pixels; moves add to it.
		 */
		private float mFocusX;
		private float mFocusY;
	}

	/**
	 * One holder per slot, null until that slot is first set up.
	 */
	private TouchHolder[] touchHolder = new TouchHolder[2];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps this array alive when the activity is recreated, so
		// onCreateView can return the holders to the new touch views.
		setRetainInstance(true);
	}


    public static Frame9 newInstance() {
        Frame9 f = new Frame9();
        // Makes the first slot's id current as soon as the fragment is made.
        SSK.getInstance().currentFrameId = frameId;
		return f;
    }

	/**
	 * Matches the request code to a slot, ignoring others. The tag is cleared so that setupTouch
	 * fits the new picture afresh rather than reusing the previous holder.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras = data.getExtras();
		switch (requestCode) {
		case frameId:
			if (imgTouch1.getTag() != null) {
				imgTouch1.setTag(null);
			}
			if (extras != null) {
				getActivity().findViewById(R.id.fragmentChoose).setVisibility(
						View.GONE);
				// Any filtered copy belongs to the old picture, so it is dropped and the new crop
				// shows unfiltered.
				SSK.getInstance().getPlaceHoldersBitmapFilter()[0] = null;
				SSK.getInstance().getPlaceHoldersBitmap()[0] = SSK.getInstance().currentCropBitmap;
				setupTouch(imgTouch1, imgPlaceHolder1, requestCode, 0);
			}
			break;
		case frameId + 1:
			if (imgTouch2.getTag() != null) {
				imgTouch2.setTag(null);
			}
			if (extras != null) {
				getActivity().findViewById(R.id.fragmentChoose).setVisibility(
						View.GONE);
				SSK.getInstance().getPlaceHoldersBitmapFilter()[1] = null;
				SSK.getInstance().getPlaceHoldersBitmap()[1] = SSK.getInstance().currentCropBitmap;
				setupTouch(imgTouch2, imgPlaceHolder2, requestCode, 1);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(layoutId, container, false);
		SSK.getInstance().setCurrentFrameFragment(this);
		// Only the first slot is deselected here, and returning false leaves the touch for other
		// handlers.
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
		imgPlaceHolder1 = (ImageView) v.findViewById(R.id.imgPlaceHolder1);
		imgPlaceHolder2 = (ImageView) v.findViewById(R.id.imgPlaceHolder2);
		imgTouch1 = (ImageView) v.findViewById(R.id.imgTouch1);
		imgTouch2 = (ImageView) v.findViewById(R.id.imgTouch2);
		// Retained holders go on the new views, so setupTouch keeps each picture's transform.
		imgTouch1.setTag(touchHolder[0]);
		imgTouch2.setTag(touchHolder[1]);
		SSK.getInstance().currentFrameId = frameId;
		// With a stored bitmap the slot is bound now; otherwise a click records the slot id and
		// shows the chooser until setupTouch clears that click.
		if (SSK.getInstance().getPlaceHoldersBitmap()[0] != null) {
			setupTouch(imgTouch1, imgPlaceHolder1, frameId, 0);
		} else {
			imgTouch1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SSK.getInstance().currentFrameId = frameId;
					SSK.getInstance().replaceFragment(R.id.fragmentChoose,
							new Choose().newInstance(), "Choose", false);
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
					SSK.getInstance().currentFrameId = frameId + 1;
					SSK.getInstance().replaceFragment(R.id.fragmentChoose,
							new Choose().newInstance(), "Choose", false);
					getActivity().findViewById(R.id.fragmentChoose)
							.setVisibility(View.VISIBLE);
				}
			});
		}
		// The chooser starts hidden on every view build and only shows after a click or long
		// press.
		if (getActivity().findViewById(R.id.fragmentChoose).getVisibility() == View.VISIBLE) {
			getActivity().findViewById(R.id.fragmentChoose).setVisibility(
					View.GONE);
		}
		return v;
	}

	/**
	 * The requestCode argument is used only for the delayed retry; index picks the SSK bitmap and
	 * the touchHolder entry.
	 */
	private void setupTouch(ImageView imgButton, ImageView imgTarget, int requestCode, final int index) {
		// Before layout (a view built again, e.g. after the screen turns) the frame's size reads
		// 0, so the setup waits until the frame has been laid out.
		if (fragmentFrame.getWidth() == 0) {
			fragmentFrame.post(new Runnable() {
				@Override
				public void run() {
					setupTouch(imgButton, imgTarget, requestCode, index);
				}
			});
			return;
		}
		// New detectors are built on each call and captured by the touch listener, which replaces
		// the old listener, so earlier detectors no longer get events.
		ScaleGestureDetector mScaleDetector;
		RotateGestureDetector mRotateDetector;
		MoveGestureDetector mMoveDetector;
		GestureDetector mGestureDetector;
		// The slot's filtered bitmap is shown if there is one, otherwise the plain one.
		if (SSK.getInstance().getPlaceHoldersBitmapFilter()[index] != null) {
			imgTarget.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[index]);
		} else {
			imgTarget.setImageBitmap(SSK.getInstance().getPlaceHoldersBitmap()[index]);
		}
		// A new holder starts fitted, with no rotation and focus at the frame centre. A tagged
		// slot keeps its stored holder.
		boolean newHolder = imgButton.getTag() == null;
		if (newHolder) {
			touchHolder[index] = new TouchHolder();
			touchHolder[index].mMatrix = new Matrix();
			// The scale of the fit below, so the first touch keeps the fitted size.
			touchHolder[index].mScaleFactor = Math.min(
					(float) fragmentFrame.getWidth() / imgTarget.getDrawable().getIntrinsicWidth(),
					(float) fragmentFrame.getHeight() / imgTarget.getDrawable().getIntrinsicHeight());
			touchHolder[index].mRotationDegrees = 0.f;
			// The size is taken from the bitmap just set and stays with the holder while it is
			// kept.
			touchHolder[index].mImageWidth = imgTarget.getDrawable()
					.getIntrinsicWidth();
			touchHolder[index].mImageHeight = imgTarget.getDrawable()
					.getIntrinsicHeight();
			// start with the focus at the centre of the frame, in the view's own coordinates
			// where the fit below centres the image
			touchHolder[index].mFocusX = fragmentFrame.getWidth() / 2f;
			touchHolder[index].mFocusY = fragmentFrame.getHeight() / 2f;
			float mapPointTranslateX = touchHolder[index].mImageWidth
					* touchHolder[index].mScaleFactor / 2;
			float mapPointTranslateY = touchHolder[index].mImageHeight
					* touchHolder[index].mScaleFactor / 2;
			touchHolder[index].mMatrix.postScale(
					touchHolder[index].mScaleFactor,
					touchHolder[index].mScaleFactor);
			touchHolder[index].mMatrix.postTranslate(touchHolder[index].mFocusX
					+ mapPointTranslateX, touchHolder[index].mFocusY
					- mapPointTranslateY);
			imgButton.setTag(touchHolder[index]);
		} else {
			touchHolder[index] = (TouchHolder) imgButton.getTag();
		}
		mScaleDetector = new ScaleGestureDetector(getActivity()
				.getApplicationContext(),
				new ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Each event multiplies the scale, then it is kept within 0.1 to 10; a
						// scale of 8 pinched by 2 becomes 16 and is stored as 10.
						touchHolder[index].mScaleFactor *= detector.getScaleFactor();
						touchHolder[index].mScaleFactor = Math
								.max(0.1f,
										Math.min(touchHolder[index].mScaleFactor,
												10.0f));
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

		mRotateDetector = new RotateGestureDetector(getActivity()
				.getApplicationContext(),
				new RotateGestureDetector.OnRotateGestureListener() {
					@Override
					public boolean onRotate(RotateGestureDetector detector) {
						// Rotation keeps adding up across gestures and is never wrapped to one
						// turn.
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

		mMoveDetector = new MoveGestureDetector(getActivity()
				.getApplicationContext(),
				new MoveGestureDetector.OnMoveGestureListener() {
					@Override
					public boolean onMove(MoveGestureDetector detector) {
						// A drag moves the image centre by the same number of container pixels,
						// unaffected by scale or rotation.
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

		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						// Every first touch marks this slot selected; the content view listener
						// clears only the first slot.
						imgButton.setSelected(true);
						return super.onDown(e);
					}

					@Override
					public void onLongPress(MotionEvent e) {
						// Long press shows the chooser again, with this slot's id already set as
						// current by the touch listener.
						getActivity().findViewById(R.id.fragmentChoose)
								.setVisibility(View.VISIBLE);
					}

				});

		// The fit uses the smaller ratio on both axes: an image of 300x600 in a 600x400 container
		// gives scale min(2, 0.667) = 0.667, 200px wide, with 200px left over on each side.
		RectF drawableRect = new RectF(0, 0, touchHolder[index].mImageWidth,
				touchHolder[index].mImageHeight);
		RectF viewRect = new RectF(0, 0, fragmentFrame.getWidth(),
				fragmentFrame.getHeight());
		// For a new holder this overwrites the matrix with a centred fit of the image in the
		// frame. Holder state applies from the first touch onward. A kept holder's matrix shows as
		// the last touch left it.
		if (newHolder) {
			touchHolder[index].mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
		}
		imgTarget.setImageMatrix(touchHolder[index].mMatrix);

		imgButton.setOnClickListener(null);
		imgButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The active slot and its id are stored before the detectors run, so any callback
				// they trigger sees this slot as current.
				SSK.getInstance().currentIndex = index;
				if (index == 0) {
					SSK.getInstance().currentFrameId = frameId;
				} else {
					SSK.getInstance().currentFrameId = frameId + 1;
				}
				// All four detectors see each event, so several gestures can combine; they change
				// only the holder and the matrix is rebuilt after them.
				mScaleDetector.onTouchEvent(event);
				mRotateDetector.onTouchEvent(event);
				mMoveDetector.onTouchEvent(event);
				mGestureDetector.onTouchEvent(event);

				// rebuild the image matrix from the current scale, rotation and focus
				float mapPointTranslateX = touchHolder[index].mImageWidth
						 * touchHolder[index].mScaleFactor / 2;
				float mapPointTranslateY = touchHolder[index].mImageHeight
						* touchHolder[index].mScaleFactor / 2;
				// Scale first, then rotate round the centre of the scaled image, then translate
				// that centre onto the focus. With the 300x600 example at 0.667 and focus
				// (300,200), the half sizes are 100 and 200, giving translate (200,0), the same
				// place as the fit.
				touchHolder[index].mMatrix.reset();
				touchHolder[index].mMatrix.postScale(
						touchHolder[index].mScaleFactor,
						touchHolder[index].mScaleFactor);
				touchHolder[index].mMatrix.postRotate(
						touchHolder[index].mRotationDegrees,
						mapPointTranslateX, mapPointTranslateY);
				touchHolder[index].mMatrix.postTranslate(
						touchHolder[index].mFocusX - mapPointTranslateX,
						touchHolder[index].mFocusY - mapPointTranslateY);
				imgTarget.setImageMatrix(touchHolder[index].mMatrix);
				// Returning true claims the event so the view keeps receiving the rest of the
				// gesture.
				return true;
			}
		});

	};
}
