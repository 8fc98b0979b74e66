/*
 * Shows a grid of stickers taken from one of two fixed groups, and two image buttons switch
 * between the groups. One static SparseArray maps a group key, 0 or 1, to a list of StickerItem
 * objects, each built from a pair of drawable resource ids. When the view is built, touch is
 * turned on for the sticker view held by SSK, and the grid gets a StickerAdapter over the group
 * named by stickerIndex. Each group button then writes its key into stickerIndex and sets a fresh
 * adapter for that group on the same grid.
 */
package com.quarirex.sunsilkdiary.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.StickerAdapter;
import com.quarirex.sunsilkdiary.sticker.StickerItem;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.ArrayList;

public class ApplySticker extends Fragment {

    private HorizontalScrollView stickerGroup;
    private ImageView stickerGroup1;
    private ImageView stickerGroup2;
    private GridView stickerGridView;

    private StickerAdapter stickerAdapter;

    /**
     * Key into stickerList for the group on screen. Only keys 0 and 1 have entries, so any other
     * value would make stickerList.get return null and the adapter would be built over null. This
     * is an instance field, so it keeps the last chosen group when the same fragment instance
     * rebuilds its view, and it starts at 0 for a new instance.
     */
    private Integer stickerIndex = 0;
    /**
     * Static, so every instance of this fragment reads the same lists, built once when the class
     * is initialised. Each double-brace block is an anonymous subclass whose instance initializer
     * calls put or add. The keys are the same group numbers the click handlers write into
     * stickerIndex.
     */
    private static final SparseArray<ArrayList<StickerItem>> stickerList = new SparseArray<ArrayList<StickerItem>>() {{
        // Group 0 holds 22 items: the entries suffixed 20, 21 and 22 come first, then 1 to 19.
        // This list order is the order handed to the adapter.
        put(0, new ArrayList<StickerItem>() {{
            // Each StickerItem takes a sticker_ drawable and a sticker_large_ drawable with the
            // same suffix, so keep the two ids matched when entries are added or moved.
            add(new StickerItem(R.drawable.sticker_sunsilk_0_20, R.drawable.sticker_large_sunsilk_0_20));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_21, R.drawable.sticker_large_sunsilk_0_21));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_22, R.drawable.sticker_large_sunsilk_0_22));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_1, R.drawable.sticker_large_sunsilk_0_1));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_2, R.drawable.sticker_large_sunsilk_0_2));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_3, R.drawable.sticker_large_sunsilk_0_3));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_4, R.drawable.sticker_large_sunsilk_0_4));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_5, R.drawable.sticker_large_sunsilk_0_5));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_6, R.drawable.sticker_large_sunsilk_0_6));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_7, R.drawable.sticker_large_sunsilk_0_7));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_8, R.drawable.sticker_large_sunsilk_0_8));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_9, R.drawable.sticker_large_sunsilk_0_9));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_10, R.drawable.sticker_large_sunsilk_0_10));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_11, R.drawable.sticker_large_sunsilk_0_11));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_12, R.drawable.sticker_large_sunsilk_0_12));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_13, R.drawable.sticker_large_sunsilk_0_13));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_14, R.drawable.sticker_large_sunsilk_0_14));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_15, R.drawable.sticker_large_sunsilk_0_15));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_16, R.drawable.sticker_large_sunsilk_0_16));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_17, R.drawable.sticker_large_sunsilk_0_17));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_18, R.drawable.sticker_large_sunsilk_0_18));
            add(new StickerItem(R.drawable.sticker_sunsilk_0_19, R.drawable.sticker_large_sunsilk_0_19));
        }});

        // Group 1 holds 38 items in numeric order, from 1 to 38.
        put(1, new ArrayList<StickerItem>() {{
            add(new StickerItem(R.drawable.sticker_sunsilk_1_1, R.drawable.sticker_large_sunsilk_1_1));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_2, R.drawable.sticker_large_sunsilk_1_2));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_3, R.drawable.sticker_large_sunsilk_1_3));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_4, R.drawable.sticker_large_sunsilk_1_4));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_5, R.drawable.sticker_large_sunsilk_1_5));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_6, R.drawable.sticker_large_sunsilk_1_6));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_7, R.drawable.sticker_large_sunsilk_1_7));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_8, R.drawable.sticker_large_sunsilk_1_8));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_9, R.drawable.sticker_large_sunsilk_1_9));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_10, R.drawable.sticker_large_sunsilk_1_10));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_11, R.drawable.sticker_large_sunsilk_1_11));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_12, R.drawable.sticker_large_sunsilk_1_12));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_13, R.drawable.sticker_large_sunsilk_1_13));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_14, R.drawable.sticker_large_sunsilk_1_14));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_15, R.drawable.sticker_large_sunsilk_1_15));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_16, R.drawable.sticker_large_sunsilk_1_16));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_17, R.drawable.sticker_large_sunsilk_1_17));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_18, R.drawable.sticker_large_sunsilk_1_18));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_19, R.drawable.sticker_large_sunsilk_1_19));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_20, R.drawable.sticker_large_sunsilk_1_20));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_21, R.drawable.sticker_large_sunsilk_1_21));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_22, R.drawable.sticker_large_sunsilk_1_22));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_23, R.drawable.sticker_large_sunsilk_1_23));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_24, R.drawable.sticker_large_sunsilk_1_24));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_25, R.drawable.sticker_large_sunsilk_1_25));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_26, R.drawable.sticker_large_sunsilk_1_26));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_27, R.drawable.sticker_large_sunsilk_1_27));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_28, R.drawable.sticker_large_sunsilk_1_28));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_29, R.drawable.sticker_large_sunsilk_1_29));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_30, R.drawable.sticker_large_sunsilk_1_30));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_31, R.drawable.sticker_large_sunsilk_1_31));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_32, R.drawable.sticker_large_sunsilk_1_32));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_33, R.drawable.sticker_large_sunsilk_1_33));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_34, R.drawable.sticker_large_sunsilk_1_34));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_35, R.drawable.sticker_large_sunsilk_1_35));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_36, R.drawable.sticker_large_sunsilk_1_36));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_37, R.drawable.sticker_large_sunsilk_1_37));
            add(new StickerItem(R.drawable.sticker_sunsilk_1_38, R.drawable.sticker_large_sunsilk_1_38));
        }});
    }};

    /**
     * Returns a new fragment with no arguments Bundle, so the first group shown is whatever
     * stickerIndex starts at, which is 0.
     */
    public static ApplySticker newInstance() {
        ApplySticker fragment = new ApplySticker();
        return fragment;
    }

    public ApplySticker() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_apply_sticker, container, false);
        // Turns on touch for the sticker view held by SSK every time this view is created, before
        // any sticker group is picked.
        SSK.getInstance().getStickerView().setTouchEnable(true);

        stickerGroup = (HorizontalScrollView) view.findViewById(R.id.stickerGroup);
        stickerGroup1 = (ImageView) view.findViewById(R.id.stickerGroup1);
        stickerGroup2 = (ImageView) view.findViewById(R.id.stickerGroup2);

        stickerGridView = (GridView) view.findViewById(R.id.stickerGridView);

        // stickerList.get unboxes stickerIndex to an int key, so the first adapter shows the
        // remembered group, or group 0 for a new instance.
        stickerAdapter = new StickerAdapter(getActivity(), 0, stickerList.get(stickerIndex));

        stickerGridView = (GridView) view.findViewById(R.id.stickerGridView);
        // The grid shows a group as soon as the view appears, before either button is pressed.
        stickerGridView.setAdapter(stickerAdapter);

        // Both group buttons follow the same pattern: set the key, build a new adapter from
        // stickerList for that key, and replace the grid's adapter instead of changing the current
        // adapter's data. For example, a tap on stickerGroup2 sets key 1, and the grid then holds
        // the 38 items of group 1.
        stickerGroup1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written before the adapter is built because the lookup on the next line reads
                // this field.
                stickerIndex = 0;
                stickerAdapter = new StickerAdapter(getActivity(), 0, stickerList.get(stickerIndex));
                stickerGridView.setAdapter(stickerAdapter);
            }
        });

        stickerGroup2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickerIndex = 1;
                stickerAdapter = new StickerAdapter(getActivity(), 0, stickerList.get(stickerIndex));
                stickerGridView.setAdapter(stickerAdapter);
            }
        });

        // The returned view already has the group for stickerIndex set in its grid.
        return view;
    }
}
