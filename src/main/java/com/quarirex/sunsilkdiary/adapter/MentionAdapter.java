/*
 * Backs a mention picker: each row shows a followed user's picture and name from a FollowingItem,
 * and getFilter narrows the list by name. Filtering runs on the Filter's worker thread over the
 * full starting list and hands a new list to publishResults, which swaps it into object and
 * redraws. The starting list itself is only read, so a later, shorter query can bring back entries
 * an earlier one hid.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.model.FollowingItem;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.ArrayList;
import java.util.List;

public class MentionAdapter extends ArrayAdapter {

    private Context adapterContext;
    /**
     * object is the list on screen. original is the constructor's list, which each filtering
     * searches.
     */
    private List<FollowingItem> object, original;

    public MentionAdapter(Context context, int textViewResourceId, List<FollowingItem> objects) {

        super(context, textViewResourceId, objects);
        this.adapterContext = context;
        this.object = objects;
        this.original = objects;
    }

    @Override
    public int getCount() {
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
        FollowingHolder followingHolder = null;

        View row = convertView;
        if (row == null) {
            followingHolder = new FollowingHolder();
            // Each new row inflates item_mention and caches its picture and name views in a
            // FollowingHolder tag.
            row = inflater.inflate(R.layout.item_mention, null);

            followingHolder.imgProfile = (CircleImageView) row.findViewById(R.id.imgProfile);
            followingHolder.txtDisplayName = (CustomTextView) row.findViewById(R.id.txtDisplayName);

            row.setTag(followingHolder);
        } else {
            followingHolder = (FollowingHolder) row.getTag();
        }

        if (object.get(position) != null) {
            final FollowingItem followItem = object.get(position);
            ImageLoader.getInstance().displayImage(followItem.profile, followingHolder.imgProfile, SSK.getInstance().displayImageOptions);
            followingHolder.txtDisplayName.setText(followItem.name);
        }

        return row;
    }

    @Override
    public Filter getFilter() {

        // A new Filter is built on each call but keeps no state of its own; object and original
        // live on the adapter.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // A fresh list for each search, so the results never share storage with original.
                ArrayList<FollowingItem> values = new ArrayList<FollowingItem>();

                // Each search runs over the full original list.
                // With a null constraint or an empty list, results.values stays null.
                // publishResults then sets object to null and getCount returns 0.
                if (constraint != null && original.size() > 0) {
                    for (int i = 0; i < original.size(); i++) {
                        // Case-insensitive substring match on the name: query "an" keeps "Anna"
                        // and "Dan" but not "Bob". An empty query is contained in every name, so
                        // it keeps all entries.
                        if (original.get(i).name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            values.add(original.get(i));
                        }
                    }
                    results.values = values;
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so object is replaced only on the same thread that draws
                // the rows.
                object = (List<FollowingItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class FollowingHolder {
        private CircleImageView imgProfile;
        private CustomTextView txtDisplayName;
    }
}
