/*
 * Shows a panel of seventeen buttons that choose a decorative frame and swaps the matching frame
 * fragment into the container R.id.fragmentFrame. onCreateView turns off touch on the shared
 * sticker view, looks up each button in this fragment's layout and makes the fragment their shared
 * click listener. onClick maps the clicked view's id to one frame class and asks SSK.getInstance()
 * to replace the container's fragment with a fresh instance. The fragment holds no state besides
 * the button references.
 */
package com.quarirex.sunsilkdiary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.frame.Frame0;
import com.quarirex.sunsilkdiary.frame.Frame1;
import com.quarirex.sunsilkdiary.frame.Frame10;
import com.quarirex.sunsilkdiary.frame.Frame11;
import com.quarirex.sunsilkdiary.frame.Frame12;
import com.quarirex.sunsilkdiary.frame.Frame13;
import com.quarirex.sunsilkdiary.frame.Frame14;
import com.quarirex.sunsilkdiary.frame.Frame15;
import com.quarirex.sunsilkdiary.frame.Frame2;
import com.quarirex.sunsilkdiary.frame.Frame3;
import com.quarirex.sunsilkdiary.frame.Frame4;
import com.quarirex.sunsilkdiary.frame.Frame5;
import com.quarirex.sunsilkdiary.frame.Frame6;
import com.quarirex.sunsilkdiary.frame.Frame7;
import com.quarirex.sunsilkdiary.frame.Frame8;
import com.quarirex.sunsilkdiary.frame.Frame9;
import com.quarirex.sunsilkdiary.frame.FrameNone;
import com.quarirex.sunsilkdiary.util.SSK;

public class ApplyFrame extends Fragment implements View.OnClickListener {


	/**
	 * Button references are kept only to attach the listener; onClick tells them apart by view id,
	 * not by these fields.
	 */
	private ImageButton btnFrameNone;
	private ImageButton btnFrame00;
	private ImageButton btnFrame01;
	private ImageButton btnFrame02;
	private ImageButton btnFrame03;
	private ImageButton btnFrame04;
	private ImageButton btnFrame05;
	private ImageButton btnFrame06;
	private ImageButton btnFrame07;
	private ImageButton btnFrame08;
	private ImageButton btnFrame09;
	private ImageButton btnFrame10;
	private ImageButton btnFrame11;
	private ImageButton btnFrame12;
	private ImageButton btnFrame13;
	private ImageButton btnFrame14;
	private ImageButton btnFrame15;


	/**
	 * Factory used to create the fragment; nothing is passed to the new instance.
	 */
	public static ApplyFrame newInstance() {
		ApplyFrame fragment = new ApplyFrame();
		return fragment;
	}

	/**
	 * Must stay public and take no arguments so the framework can recreate the fragment.
	 */
	public ApplyFrame() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_apply_frame, container, false);

		// Turns off touch on the shared sticker view while the frame panel is showing.
		SSK.getInstance().getStickerView().setTouchEnable(false);

		// Each id must exist in fragment_apply_frame; a missing one leaves its field null, and the
		// setOnClickListener call below would throw.
		btnFrameNone = (ImageButton) view.findViewById(R.id.btnFrameNone);
		btnFrame00 = (ImageButton) view.findViewById(R.id.btnFrame00);
		btnFrame01 = (ImageButton) view.findViewById(R.id.btnFrame01);
		btnFrame02 = (ImageButton) view.findViewById(R.id.btnFrame02);
		btnFrame03 = (ImageButton) view.findViewById(R.id.btnFrame03);
		btnFrame04 = (ImageButton) view.findViewById(R.id.btnFrame04);
		btnFrame05 = (ImageButton) view.findViewById(R.id.btnFrame05);
		btnFrame06 = (ImageButton) view.findViewById(R.id.btnFrame06);
		btnFrame07 = (ImageButton) view.findViewById(R.id.btnFrame07);
		btnFrame08 = (ImageButton) view.findViewById(R.id.btnFrame08);
		btnFrame09 = (ImageButton) view.findViewById(R.id.btnFrame09);
		btnFrame10 = (ImageButton) view.findViewById(R.id.btnFrame10);
		btnFrame11 = (ImageButton) view.findViewById(R.id.btnFrame11);
		btnFrame12 = (ImageButton) view.findViewById(R.id.btnFrame12);
		btnFrame13 = (ImageButton) view.findViewById(R.id.btnFrame13);
		btnFrame14 = (ImageButton) view.findViewById(R.id.btnFrame14);
		btnFrame15 = (ImageButton) view.findViewById(R.id.btnFrame15);

		// Registers all seventeen buttons with the same listener, so new frame buttons need both a
		// line here and a case in onClick.
		btnFrameNone.setOnClickListener(this);
		btnFrame00.setOnClickListener(this);
		btnFrame01.setOnClickListener(this);
		btnFrame02.setOnClickListener(this);
		btnFrame03.setOnClickListener(this);
		btnFrame04.setOnClickListener(this);
		btnFrame05.setOnClickListener(this);
		btnFrame06.setOnClickListener(this);
		btnFrame07.setOnClickListener(this);
		btnFrame08.setOnClickListener(this);
		btnFrame09.setOnClickListener(this);
		btnFrame10.setOnClickListener(this);
		btnFrame11.setOnClickListener(this);
		btnFrame12.setOnClickListener(this);
		btnFrame13.setOnClickListener(this);
		btnFrame14.setOnClickListener(this);
		btnFrame15.setOnClickListener(this);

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
		// Each case creates a new fragment for the chosen frame and hands it to replaceFragment
		// along with the container id, a tag equal to the frame's class name, and true. Clicking
		// the same button twice builds a second new instance rather than reusing the first.
		switch (v.getId()) {
			// FrameNone is swapped in like any other frame, so clearing the frame goes through the
			// same replace path.
			case R.id.btnFrameNone:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new FrameNone().newInstance(), "FrameNone", true);
				break;
			case R.id.btnFrame00:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame0().newInstance(), "Frame0", true);
				break;
			case R.id.btnFrame01:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame1().newInstance(), "Frame1", true);
				break;
			case R.id.btnFrame02:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame2().newInstance(), "Frame2", true);
				break;
			case R.id.btnFrame03:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame3().newInstance(), "Frame3", true);
				break;
			case R.id.btnFrame04:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame4().newInstance(), "Frame4", true);
				break;
			case R.id.btnFrame05:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame5().newInstance(), "Frame5", true);
				break;
			case R.id.btnFrame06:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame6().newInstance(), "Frame6", true);
				break;
			case R.id.btnFrame07:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame7().newInstance(), "Frame7", true);
				break;
			case R.id.btnFrame08:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame8().newInstance(), "Frame8", true);
				break;
			case R.id.btnFrame09:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame9().newInstance(), "Frame9", true);
				break;
			case R.id.btnFrame10:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame10().newInstance(), "Frame10", true);
				break;
			case R.id.btnFrame11:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame11().newInstance(), "Frame11", true);
				break;
			case R.id.btnFrame12:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame12().newInstance(), "Frame12", true);
				break;
			case R.id.btnFrame13:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame13().newInstance(), "Frame13", true);
				break;
			case R.id.btnFrame14:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame14().newInstance(), "Frame14", true);
				break;
			// The last frame case; a clicked id that matches no case changes nothing.
			case R.id.btnFrame15:
				SSK.getInstance().replaceFragment(R.id.fragmentFrame, new Frame15().newInstance(), "Frame15", true);
				break;
		}
	}
}
