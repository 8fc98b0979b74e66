/*
 * Pages through sticker groups, building one ImageButton per group with the group's icon resource
 * as its background. Each page object is the button itself, so isViewFromObject compares by
 * identity and destroyItem removes that same button from the container.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quarirex.sunsilkdiary.sticker.StickerGroupItem;

import java.util.List;

public class StickerGroupAdapter extends PagerAdapter {

    private Context context;
    private List<StickerGroupItem> stickerGroupItemList;

    public StickerGroupAdapter(Context context, List<StickerGroupItem> stickerGroupItemList) {
        this.context = context;
        this.stickerGroupItemList = stickerGroupItemList;
    }

    @Override
    public int getCount() {
        return stickerGroupItemList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ImageButton imageButton = new ImageButton(context);
        imageButton.setBackgroundResource(stickerGroupItemList.get(position).icon);
        // The tag keeps the page position, so code holding the button can tell which group it
        // stands for.
        imageButton.setTag(position);
        // Caps the width at the icon's own width; the background was set just above, so
        // getBackground returns that icon.
        imageButton.setMaxWidth(imageButton.getBackground().getIntrinsicWidth());

        container.addView(imageButton);

        return imageButton;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageButton) object);
    }
}
