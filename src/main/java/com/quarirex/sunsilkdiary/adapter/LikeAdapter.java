/*
 * Lists the users who liked a post, each row showing a round profile picture, a display name and a
 * time text from a LikeItem. Tapping a row stores that user's uid and name on the Timeline
 * singleton, then opens ProfileViewActivity through SSK. Rows are recycled through a LikeHolder
 * kept in each row's tag.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.activity.ProfileViewActivity;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.model.LikeItem;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.List;

public class LikeAdapter extends ArrayAdapter {

    private Context adapterContext;
    private List<LikeItem> object;

    public LikeAdapter(Context context, int textViewResourceId, List<LikeItem> objects) {

        super(context, textViewResourceId, objects);
        this.adapterContext = context;
        this.object = objects;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter reports zero rows instead of throwing.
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
        LikeHolder likeHolder = null;

        View row = convertView;
        // Inflates item_like and looks up its three views once per new row; recycled rows reuse
        // the holder.
        if (row == null) {
            likeHolder = new LikeHolder();
            row = inflater.inflate(R.layout.item_like, null);

            likeHolder.imgProfile = (CircleImageView) row.findViewById(R.id.imgProfile);
            likeHolder.txtDisplayName = (CustomTextView) row.findViewById(R.id.txtDisplayName);
            likeHolder.txtCreated = (CustomTextView) row.findViewById(R.id.txtCreated);

            row.setTag(likeHolder);
        } else {
            likeHolder = (LikeHolder) row.getTag();
        }

        if (object.get(position) != null) {

            final LikeItem likeItem = object.get(position);
            ImageLoader.getInstance().displayImage(likeItem.profile, likeHolder.imgProfile, SSK.getInstance().displayImageOptions);
            likeHolder.txtDisplayName.setText(likeItem.name);
            likeHolder.txtCreated.setText(likeItem.timeago);

            // The listener is set on the whole row and replaced on every bind, so a recycled row
            // opens the profile of the user it now shows.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both values are stored before newIntent, so they are already set when the
                    // profile screen is started.
                    Timeline.getInstance().currentViewId = likeItem.uid;
                    Timeline.getInstance().currentViewName = likeItem.name;
                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileViewActivity.class);
                }
            });
        }

        return row;
    }

    static class LikeHolder {
        private CircleImageView imgProfile;
        private CustomTextView txtDisplayName;
        private CustomTextView txtCreated;
    }


}
