/*
 * Lets the user pick one of ten preset color treatments and renders it onto up to three
 * placeholder bitmaps, shown in image views owned by the host activity. onCreateView builds one
 * GPUImage renderer per slot, wires all ten buttons to onClick, and finds the three activity image
 * views. Each click loads the source bitmaps from SSK.getInstance() into the renderers, gives
 * every renderer the same filter chain, and writes each result into SSK's separate filtered-bitmap
 * array. It also shows each result in the matching image view. onCreateView must run before any
 * click, since onClick reads the renderers and views it fills.
 */
package com.quarirex.sunsilkdiary.fragment;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.util.SSK;

import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

public class ApplyFilter extends Fragment implements View.OnClickListener {

	/**
	 * Image views for slots 0 to 2, looked up in the activity rather than this fragment's layout;
	 * an entry can be null, which is why onClick checks it before use.
	 */
	private ImageView[] imageView = new ImageView[3];

	private ImageButton btnFilter00;
	private ImageButton btnFilter01;
	private ImageButton btnFilter02;
	private ImageButton btnFilter03;
	private ImageButton btnFilter04;
	private ImageButton btnFilter05;
	private ImageButton btnFilter06;
	private ImageButton btnFilter07;
	private ImageButton btnFilter08;
	private ImageButton btnFilter09;

	/**
	 * Holds only the filter chain built by the latest click; every case except btnFilter00
	 * replaces it with a new group, so settings never carry over between presets.
	 */
	private GPUImageFilterGroup gpuImageFilterGroup;

	/**
	 * One renderer per placeholder slot; index i renders placeholder bitmap i, so this array's
	 * length must match the number of slots onClick loops over.
	 */
	private GPUImage[] gpuImage = new GPUImage[3];

	/**
	 * Factory used to create the fragment; it takes no arguments and passes none through a Bundle.
	 */
	public static ApplyFilter newInstance() {
		ApplyFilter fragment = new ApplyFilter();
		return fragment;
	}

	/**
	 * Kept public and empty so the framework can recreate the fragment by reflection.
	 */
	public ApplyFilter() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_apply_filter, container, false);

		// Switches off touch on the shared sticker view while the filter panel is showing.
		SSK.getInstance().getStickerView().setTouchEnable(false);

		// Each renderer is bound to the activity's context, so this needs the fragment to be
		// attached, which it is by the time onCreateView runs.
		gpuImage[0] = new GPUImage(getActivity());
		gpuImage[1] = new GPUImage(getActivity());
		gpuImage[2] = new GPUImage(getActivity());

		btnFilter00 = (ImageButton) view.findViewById(R.id.btnFilter00);
		btnFilter01 = (ImageButton) view.findViewById(R.id.btnFilter01);
		btnFilter02 = (ImageButton) view.findViewById(R.id.btnFilter02);
		btnFilter03 = (ImageButton) view.findViewById(R.id.btnFilter03);
		btnFilter04 = (ImageButton) view.findViewById(R.id.btnFilter04);
		btnFilter05 = (ImageButton) view.findViewById(R.id.btnFilter05);
		btnFilter06 = (ImageButton) view.findViewById(R.id.btnFilter06);
		btnFilter07 = (ImageButton) view.findViewById(R.id.btnFilter07);
		btnFilter08 = (ImageButton) view.findViewById(R.id.btnFilter08);
		btnFilter09 = (ImageButton) view.findViewById(R.id.btnFilter09);

		// All ten buttons share this fragment as their listener; onClick tells them apart by view
		// id.
		btnFilter00.setOnClickListener(this);
		btnFilter01.setOnClickListener(this);
		btnFilter02.setOnClickListener(this);
		btnFilter03.setOnClickListener(this);
		btnFilter04.setOnClickListener(this);
		btnFilter05.setOnClickListener(this);
		btnFilter06.setOnClickListener(this);
		btnFilter07.setOnClickListener(this);
		btnFilter08.setOnClickListener(this);
		btnFilter09.setOnClickListener(this);

		// Placeholder image views live in the activity's layout
		imageView[0] = (ImageView) getActivity().findViewById(R.id.imgPlaceHolder1);
		imageView[1] = (ImageView) getActivity().findViewById(R.id.imgPlaceHolder2);
		imageView[2] = (ImageView) getActivity().findViewById(R.id.imgPlaceHolder3);


		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// The original placeholder bitmaps are reloaded on every click, and results go to a
		// separate array, so a preset always starts from the unfiltered image; picking btnFilter02
		// and then btnFilter04 gives the same output as picking btnFilter04 alone.
		gpuImage[0].setImage(SSK.getInstance().getPlaceHoldersBitmap()[0]);
		gpuImage[1].setImage(SSK.getInstance().getPlaceHoldersBitmap()[1]);
		gpuImage[2].setImage(SSK.getInstance().getPlaceHoldersBitmap()[2]);

		// Each button id below has its own case, so every registered button sets a filter before
		// rendering.
		switch (v.getId()) {

			case R.id.btnFilter00:
				// An opacity of 1.0 keeps every pixel fully opaque, so this preset shows the image
				// with its colors unchanged.
				gpuImage[0].setFilter(new GPUImageOpacityFilter(1.0f));
				gpuImage[1].setFilter(new GPUImageOpacityFilter(1.0f));
				gpuImage[2].setFilter(new GPUImageOpacityFilter(1.0f));
				break;
			case R.id.btnFilter01:
				// In a GPUImageFilterGroup the filters run in the order they are added, each one
				// taking the previous filter's output; reordering these calls changes the result.
				gpuImageFilterGroup = new GPUImageFilterGroup();
				gpuImageFilterGroup.addFilter(new GPUImageHueFilter(360.0f));
				gpuImageFilterGroup.addFilter(new GPUImageContrastFilter(0.8f));
				gpuImageFilterGroup.addFilter(new GPUImageSaturationFilter(0.5f));
				gpuImageFilterGroup.addFilter(new GPUImageBrightnessFilter(0.2f));
				gpuImageFilterGroup.addFilter(new GPUImageExposureFilter(-1.2f));
				gpuImageFilterGroup.addFilter(new GPUImageWhiteBalanceFilter());
				gpuImage[0].setFilter(gpuImageFilterGroup);
				gpuImage[1].setFilter(gpuImageFilterGroup);
				gpuImage[2].setFilter(gpuImageFilterGroup);
				break;
			case R.id.btnFilter02:
				gpuImageFilterGroup = new GPUImageFilterGroup();
				gpuImageFilterGroup.addFilter(new GPUImageContrastFilter(0.6f));
				gpuImageFilterGroup.addFilter(new GPUImageSaturationFilter(0.5f));
				gpuImageFilterGroup.addFilter(new GPUImageBrightnessFilter(0.2f));
				gpuImage[0].setFilter(gpuImageFilterGroup);
				gpuImage[1].setFilter(gpuImageFilterGroup);
				gpuImage[2].setFilter(gpuImageFilterGroup);
				break;
			// The braces give this case its own scope, so btnFilter07 and btnFilter09 can declare
			// locals with the same names without a clash.
			case R.id.btnFilter03: {
				gpuImageFilterGroup = new GPUImageFilterGroup();
				// Reads a curve file from the raw resources; setFromCurveFileInputStream parses it
				// into the tone curve that runs first in this chain.
				InputStream toneCurveInputStream = getResources().openRawResource(R.raw.cleary);
				GPUImageToneCurveFilter gpuImageToneCurveFilter = new GPUImageToneCurveFilter();
				gpuImageToneCurveFilter.setFromCurveFileInputStream(toneCurveInputStream);
				gpuImageFilterGroup.addFilter(gpuImageToneCurveFilter);
				gpuImageFilterGroup.addFilter(new GPUImageHueFilter(0.0f));
				gpuImageFilterGroup.addFilter(new GPUImageContrastFilter(1.0f));
				gpuImageFilterGroup.addFilter(new GPUImageSaturationFilter(0.7f));
				gpuImageFilterGroup.addFilter(new GPUImageBrightnessFilter(-0.1f));
				gpuImageFilterGroup.addFilter(new GPUImageWhiteBalanceFilter());
				gpuImage[0].setFilter(gpuImageFilterGroup);
				gpuImage[1].setFilter(gpuImageFilterGroup);
				gpuImage[2].setFilter(gpuImageFilterGroup);
				break;
			}
			case R.id.btnFilter04:
				gpuImageFilterGroup = new GPUImageFilterGroup();
				gpuImageFilterGroup.addFilter(new GPUImageContrastFilter(2.1f));
				gpuImageFilterGroup.addFilter(new GPUImageSaturationFilter(0.5f));
				gpuImageFilterGroup.addFilter(new GPUImageBrightnessFilter(0.1f));
				gpuImageFilterGroup.addFilter(new GPUImageWhiteBalanceFilter());
				// The vignette is centered at (0.5, 0.5), the middle of the image in normalized
				// coordinates, darkens toward black, and fades from 0.25 to 0.75 of the distance
				// from the center.
				gpuImageFilterGroup.addFilter(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.25f, 0.75f));
				gpuImage[0].setFilter(gpuImageFilterGroup);
				gpuImage[1].setFilter(gpuImageFilterGroup);
				gpuImage[2].setFilter(gpuImageFilterGroup);
				break;
			case R.id.btnFilter05:
				gpuImageFilterGroup = new GPUImageFilterGroup();
				gpuImageFilterGroup.addFilter(new GPUImageHueFilter(328.0f));
				gpuImageFilterGroup.addFilter(new GPUImageContrastFilter(0.5f));
				gpuImageFilterGroup.addFilter(new GPUImageSaturationFilter(0.6f));
				gpuImageFilterGroup.addFilter(new GPUImageExposureFilter(0.5f));
				gpuImage[0].setFilter(gpuImageFilterGroup);
				gpuImage[1].setFilter(gpuImageFilterGroup);
				gpuImage[2].setFilter(gpuImageFilterGroup);
				break;
			case R.id.btnFilter06:
				gpuImageFilterGroup = new GPUImageFilterGroup();
				gpuImageFilterGroup.addFilter(new GPUImageContrastFilter(1.3f));
				gpuImageFilterGroup.addFilter(new GPUImageSaturationFilter(0.8f));
				gpuImageFilterGroup.addFilter(new GPUImageBrightnessFilter(0.1f));
				gpuImageFilterGroup.addFilter(new GPUImageToneCurveFilter());
				gpuImage[0].setFilter(gpuImageFilterGroup);
				gpuImage[1].setFilter(gpuImageFilterGroup);
				gpuImage[2].setFilter(gpuImageFilterGroup);
				break;
			case R.id.btnFilter07: {
				gpuImageFilterGroup = new GPUImageFilterGroup();
				InputStream toneCurveInputStream = getResources().openRawResource(R.raw.sunshine);
				GPUImageToneCurveFilter gpuImageToneCurveFilter = new GPUImageToneCurveFilter();
				gpuImageToneCurveFilter.setFromCurveFileInputStream(toneCurveInputStream);
				gpuImageFilterGroup.addFilter(gpuImageToneCurveFilter);
				gpuImageFilterGroup.addFilter(new GPUImageHueFilter(320.0f));
				gpuImageFilterGroup.addFilter(new GPUImageContrastFilter(0.7f));
				gpuImageFilterGroup.addFilter(new GPUImageSaturationFilter(0.7f));
				gpuImageFilterGroup.addFilter(new GPUImageExposureFilter(0.3f));
				gpuImageFilterGroup.addFilter(new GPUImageSharpenFilter(0.6f));
				gpuImage[0].setFilter(gpuImageFilterGroup);
				gpuImage[1].setFilter(gpuImageFilterGroup);
				gpuImage[2].setFilter(gpuImageFilterGroup);
				break;
			}
			case R.id.btnFilter08:
				gpuImageFilterGroup = new GPUImageFilterGroup();
				// A group holding a single grayscale filter, so this preset only drops color.
				gpuImageFilterGroup.addFilter(new GPUImageGrayscaleFilter());
				gpuImage[0].setFilter(gpuImageFilterGroup);
				gpuImage[1].setFilter(gpuImageFilterGroup);
				gpuImage[2].setFilter(gpuImageFilterGroup);
				break;
			case R.id.btnFilter09: {
				gpuImageFilterGroup = new GPUImageFilterGroup();
				InputStream toneCurveInputStream = getResources().openRawResource(R.raw.sunshine);
				GPUImageToneCurveFilter gpuImageToneCurveFilter = new GPUImageToneCurveFilter();
				gpuImageToneCurveFilter.setFromCurveFileInputStream(toneCurveInputStream);
				gpuImageFilterGroup.addFilter(gpuImageToneCurveFilter);
				gpuImageFilterGroup.addFilter(new GPUImageContrastFilter(1.0f));
				gpuImageFilterGroup.addFilter(new GPUImageSaturationFilter(1.0f));
				gpuImage[0].setFilter(gpuImageFilterGroup);
				gpuImage[1].setFilter(gpuImageFilterGroup);
				gpuImage[2].setFilter(gpuImageFilterGroup);
				break;
			}
		}

		// Slots whose source bitmap is null are skipped, so their filtered entry and image view
		// keep whatever they held before. For filled slots, getBitmapWithFilterApplied renders the
		// source through the chain set above. For example, with bitmaps in slots 0 and 1 and null
		// in slot 2, only two renders run.
		for (int i = 0; i < SSK.getInstance().getPlaceHoldersBitmap().length; i++) {
			if (SSK.getInstance().getPlaceHoldersBitmap()[i] != null) {
				SSK.getInstance().getPlaceHoldersBitmapFilter()[i] = gpuImage[i].getBitmapWithFilterApplied();
				// The filtered bitmap is read back from SSK's array, so what appears on screen is
				// exactly what was stored there.
				if (imageView[i] != null) imageView[i].setImageBitmap(SSK.getInstance().getPlaceHoldersBitmapFilter()[i]);
			}
		}
	}
}
