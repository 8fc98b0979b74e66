/*
 * Runs the text tool: the user composes a message with a color and font in child panels, then
 * places it as a draggable TextView on a FrameLayout found in the activity. The current text
 * settings live in a CreateTextObject held by SSK. This fragment resets that object when its view
 * is created and after each placed text, and a touch on a placed text swaps in that text's own
 * object from its tag. The four buttons either swap the child panel in fragmentTextContainer or,
 * for Done, build the TextView from the shared object. A placed text is dragged by its centre and
 * removed by a long press.
 */
package com.quarirex.sunsilkdiary.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.fragment.text.ApplyTextAdd;
import com.quarirex.sunsilkdiary.fragment.text.ApplyTextColor;
import com.quarirex.sunsilkdiary.fragment.text.ApplyTextFont;
import com.quarirex.sunsilkdiary.object.CreateTextObject;
import com.quarirex.sunsilkdiary.util.SSK;

public class ApplyText extends Fragment {

    private ImageButton btnText;
    private ImageButton btnColor;
    private ImageButton btnFont;
    private ImageButton btnDone;
    private FrameLayout fragmentText;

    /**
     * Receives every touch event of the placed texts, so GestureListener.onLongPress can remove
     * the text touched last.
     */
    private GestureDetector gestureDetector;
    /**
     * The placed text that last received ACTION_DOWN. It stays null until a text is touched, and
     * removing that text from the frame does not clear it.
     */
    private TextView currentTextView;

    public static ApplyText newInstance() {
        ApplyText fragment = new ApplyText();
        return fragment;
    }

    public ApplyText() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apply_text, container, false);
        SSK.getInstance().getStickerView().setTouchEnable(true);

        // Resets the shared object each time this view is created: empty message, color "#000000",
        // value 60 and font SUNSILK_NINE. Settings chosen before leaving the tool are therefore
        // dropped.
        SSK.getInstance().setCreateTextObject(new CreateTextObject("", "#000000", 60, SSK.TextFont.SUNSILK_NINE));
        SSK.getInstance().replaceFragment(R.id.fragmentTextContainer, new ApplyTextAdd().newInstance(), "TextAdd", false);

        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        // Looked up in the activity, not in this fragment's view, so placed texts are children of
        // that frame rather than of this fragment's layout. findViewById returns null if the
        // activity layout lacks the id.
        fragmentText = (FrameLayout) getActivity().findViewById(R.id.fragmentText);

        btnText = (ImageButton)view.findViewById(R.id.btnApplyTextText);
        btnColor = (ImageButton)view.findViewById(R.id.btnApplyTextColor);
        btnFont = (ImageButton)view.findViewById(R.id.btnApplyTextFont);
        btnDone = (ImageButton)view.findViewById(R.id.btnApplyTextDone);

        btnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSK.getInstance().replaceFragment(R.id.fragmentTextContainer, new ApplyTextAdd().newInstance(), "TextAdd", false);
            }
        });

        btnFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The font and color panels hide the soft keyboard first; the text panel does not.
                SSK.getInstance().hideSoftKeyboard();
                SSK.getInstance().replaceFragment(R.id.fragmentTextContainer, new ApplyTextFont().newInstance(), "TextFont", false);
            }
        });

        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSK.getInstance().hideSoftKeyboard();
                SSK.getInstance().replaceFragment(R.id.fragmentTextContainer, new ApplyTextColor().newInstance(), "TextColor", false);
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSK.getInstance().hideSoftKeyboard();
                // Nothing is placed for an empty message, and in that case the shared object is
                // left as it is rather than reset.
                if(SSK.getInstance().getCreateTextObject().getMessage().length() > 0) {
                    TextView textView = new TextView(getActivity());
                    textView.setText(SSK.getInstance().getCreateTextObject().getMessage());
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, so the stored color must be in a form such as "#000000".
                    textView.setTextColor(Color.parseColor(SSK.getInstance().getCreateTextObject().getColor()));
                    // The size is fixed at 30 scaled pixels here; the numeric value stored in the
                    // text object (60 by default) is not read.
                    textView.setTextSize(30);

                    // Plain ViewGroup params are enough because FrameLayout converts them to
                    // FrameLayout.LayoutParams on addView, and the touch listener below casts to
                    // that type.
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // The SUNSILK_NINE font is loaded first, so any enum value without its own
                    // case keeps it; the default branch changes nothing.
                    Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/sunsilk_nine.ttf");
                    switch (SSK.getInstance().getCreateTextObject().getFont()) {
                        case SUNSILK_ONE:
                            typeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/sunsilk_one.ttf");
                            break;
                        case SUNSILK_NINE:
                            typeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/sunsilk_nine.ttf");
                            break;
                        case FORTUNA:
                            typeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/fortuna.ttf");
                            break;
                        default:
                    }

                    textView.setTypeface(typeFace);
                    // The tag keeps the text object it was made from; the next text gets a new
                    // one below, so the reset does not change this tag's fields.
                    textView.setTag(SSK.getInstance().getCreateTextObject());

                    textView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            fragmentText.removeView(v);
                            return true;
                        }
                    });

                    textView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                            // Every event goes to the detector before the switch, so a long press
                            // on a text reaches onLongPress.
                            gestureDetector.onTouchEvent(event);
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Records the touched text and makes its tagged object the
                                    // shared one, so SSK then holds that text's own object instead
                                    // of the fresh one.
                                    currentTextView = (TextView) v;
                                    SSK.getInstance().setCreateTextObject((CreateTextObject) v.getTag());
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    int moveX = (int) event.getRawX();
                                    int moveY = (int) event.getRawY();
                                    // Centres the text under the finger horizontally: with raw x
                                    // 500 and width 200, leftMargin is 500 - 100 = 400. The raw
                                    // screen x is used as it is.
                                    layoutParams.leftMargin = moveX - (currentTextView.getWidth() / 2);
                                    // The vertical position also subtracts the second entry of
                                    // SSK's frame position. With raw y 900, position 300 and
                                    // height 80, topMargin is 900 - 300 - 40 = 560.
                                    layoutParams.topMargin = moveY - SSK.getInstance().getFramePosition()[1] - (currentTextView.getHeight() / 2);
                                    v.setLayoutParams(layoutParams);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    break;
                            }
                            // Consumes every event so the text keeps receiving the move events of
                            // its drag.
                            return true;
                        }
                    });

                    fragmentText.addView(textView);
                    // Resets to the same starting values as onCreateView, so the next text begins
                    // from them; the setter calls after this write the same values again.
                    SSK.getInstance().setCreateTextObject(new CreateTextObject("", "#000000", 60, SSK.TextFont.SUNSILK_NINE));
                    SSK.getInstance().getCreateTextObject().setMessage("");
                    SSK.getInstance().getCreateTextObject().setColor("#000000");
                    SSK.getInstance().getCreateTextObject().setFont(SSK.TextFont.SUNSILK_NINE);
                }
            }
        });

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

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Removes the text touched last. If no text has been touched yet, it does nothing.
            if(currentTextView != null) {
                fragmentText.removeView(currentTextView);
            }
        }
    }

    /**
     * Returns the text touched last, or null. It may refer to a text that has already been removed
     * from the frame.
     */
    public TextView getCurrentTextView() {
        return currentTextView;
    }
}
