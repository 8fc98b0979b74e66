/*
 * Fills a grid of photo cells from a list of TimelineItem objects. Each cell is one ImageView,
 * loaded from the item's path by the shared ImageLoader with SSK's display options. Tapping a
 * photo stores its item in Timeline.currentTimelineItem and only then opens FeedDetailActivity
 * through SSK, so the item is already set when the new screen starts.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.activity.FeedDetailActivity;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.model.TimelineItem;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.ArrayList;

public class GalleryGridAdapter extends ArrayAdapter {

    private Context adapterContext;
    /**
     * Holds the list given to the constructor, which getCount, getItem and getView all read; each
     * element is either null or a TimelineItem, since getView casts every non-null one.
     */
    private ArrayList<Object> object;

    public GalleryGridAdapter(Context context, int textViewResourceId, ArrayList<Object> objects) {

        super(context, textViewResourceId, objects);
        this.adapterContext = context;
        this.object = objects;
    }

    @Override
    public int getCount() {
        return object.size();
    }

    @Override
    public Object getItem(int i) {
        return object.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ProfileGalleryHolder gallery = null;

        View row = convertView;

        // Only a new row is inflated and searched for its ImageView; a recycled row takes the
        // holder stored in its tag and skips the findViewById lookup.
        if (row == null) {
            gallery = new ProfileGalleryHolder();
            row = inflater.inflate(R.layout.item_gallery_grid, null);
            gallery.diaryPhoto = (ImageView) row.findViewById(R.id.diaryPhoto);

            row.setTag(gallery);
        } else {
            gallery = (ProfileGalleryHolder) row.getTag();
        }

        if (object.get(position) != null) {

            // Final so the anonymous click listener can capture the item bound at this position.
            final TimelineItem timelineItem = (TimelineItem) object.get(position);
            ImageLoader.getInstance().displayImage(timelineItem.path, gallery.diaryPhoto, SSK.getInstance().displayImageOptions);
            gallery.diaryPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Timeline.getInstance().currentTimelineItem = timelineItem;
                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailActivity.class);
                }
            });
        } else {
            // A recycled cell drops the photo and listener of the item it showed before.
            gallery.diaryPhoto.setImageDrawable(null);
            gallery.diaryPhoto.setOnClickListener(null);
        }

        return row;
    }

    static class ProfileGalleryHolder {
        ImageView diaryPhoto;
    }
}
