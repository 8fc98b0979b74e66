/*
 * Shows a grid of tag results, one photo cell per TagItem, with the image loaded from the item's
 * path through ImageLoader and SSK's display options. Tapping a cell first asks
 * Timeline.getGallery for the item's gid. FeedDetailActivity is opened only inside that request's
 * callback, so the detail screen starts after the response arrives.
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
import com.quarirex.sunsilkdiary.model.TagItem;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.ArrayList;

import org.json.JSONObject;

public class GalleryTagAdapter extends ArrayAdapter {

    private Context adapterContext;
    /**
     * Read by getCount, getItem and getView; each element must be null or a TagItem, since getView
     * casts every non-null one.
     */
    private ArrayList<Object> object;

    public GalleryTagAdapter(Context context, int textViewResourceId, ArrayList<Object> objects) {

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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ProfileGalleryHolder gallery = null;

        View row = convertView;

        if (row == null) {
            gallery = new ProfileGalleryHolder();
            // The cell uses the same layout as the timeline grid, which holds a single diaryPhoto
            // image.
            row = inflater.inflate(R.layout.item_gallery_grid, null);
            gallery.diaryPhoto = (ImageView) row.findViewById(R.id.diaryPhoto);

            row.setTag(gallery);
        } else {
            gallery = (ProfileGalleryHolder) row.getTag();
        }

        if (object.get(position) != null) {

            final TagItem tagItem = (TagItem) object.get(position);
            ImageLoader.getInstance().displayImage(tagItem.path, gallery.diaryPhoto, SSK.getInstance().displayImageOptions);
            gallery.diaryPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The callback's JSONObject is not read here; the click only waits for the
                    // request to finish before starting the screen.
                    Timeline.getInstance().getGallery(tagItem.gid, new SSK.Callback() {
                        @Override
                        public void doCallback(JSONObject object) {

                            SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailActivity.class);
                        }
                    });
                }
            });
        } else {
            // A recycled cell drops the photo and listener of the item it showed before.
            gallery.diaryPhoto.setImageDrawable(null);
            gallery.diaryPhoto.setOnClickListener(null);
        }

        return row;
    }

    /**
     * Caches the cell's ImageView in the row's tag so recycled cells skip findViewById.
     */
    static class ProfileGalleryHolder {
        ImageView diaryPhoto;
    }
}
