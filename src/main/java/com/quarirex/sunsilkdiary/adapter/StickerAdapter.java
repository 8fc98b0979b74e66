/*
 * Fills a grid of sticker thumbnails from StickerItem objects, drawing each item's thumb resource
 * as the background of a square image view. Tapping a cell passes the sticker's large resource to
 * addImage on the sticker view that SSK returns.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.custom.SquareImageView;
import com.quarirex.sunsilkdiary.sticker.StickerItem;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.List;

public class StickerAdapter extends ArrayAdapter {

    private Context adapterContext;
    private List<StickerItem> object;

    public StickerAdapter(Context context, int textViewResourceId, List<StickerItem> objects) {

        super(context, textViewResourceId, objects);
        this.adapterContext = context;
        this.object = objects;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, giving zero cells.
        return (object == null) ? 0 : object.size();
    }

    @Override
    public Object getItem(int i) {
        return object.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        StickerHolder stickerHolder = null;

        View row = convertView;
        // Only new cells are inflated; recycled ones take their holder from the tag.
        if (row == null) {
            stickerHolder = new StickerHolder();
            row = inflater.inflate(R.layout.item_sticker, null);
            stickerHolder.stickerItem = (SquareImageView) row.findViewById(R.id.stickerItem);

            row.setTag(stickerHolder);
        } else {
            stickerHolder = (StickerHolder) row.getTag();
        }

        if (object.get(position) != null) {

            final StickerItem stickerItem = object.get(position);
            // thumb is used as a drawable resource id and shown as the background rather than as
            // the image content.
            stickerHolder.stickerItem.setBackgroundResource(stickerItem.thumb);

            // Clicks are caught on the whole cell, and the listener is replaced on each bind so a
            // recycled cell adds the sticker it now shows.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SSK.getInstance().getStickerView().addImage(stickerItem.large);
                }
            });
        }

        return row;
    }

    static class StickerHolder {
        SquareImageView stickerItem;
    }


}
