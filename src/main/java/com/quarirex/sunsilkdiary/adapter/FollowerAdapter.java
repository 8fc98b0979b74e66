/*
 * Lists FollowerItem entries as item_follower rows showing avatar and name. The child views are
 * kept in a holder on the row's tag, so recycled rows skip the lookups. A tap anywhere on a row
 * puts that follower's uid and name into Timeline's currentViewId and currentViewName, then opens
 * ProfileViewActivity through SSK.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.activity.ProfileViewActivity;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.model.FollowerItem;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.List;

public class FollowerAdapter extends ArrayAdapter {

	/**
	 * Caches the avatar, name and follow button of one row. Its name matches the nested holder in
	 * FollowingAdapter, but the two are separate classes.
	 */
	static class FollowingHolder {
		private CircleImageView imgProfile;
		private CustomTextView txtDisplayName;
		private ImageButton btnFollow;
	}
	
	private Context adapterContext;
	private List<FollowerItem> object;

	public FollowerAdapter(Context context, int layoutResourceId, List<FollowerItem> list) {
		super(context, layoutResourceId, list);
		adapterContext	= context;
		object 			= list;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view asks getView for no row. An empty list
		// behaves the same.
		return object == null ? 0 : object.size();
	}
	
	@Override
	public Object getItem(int position) {
		return object.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View itemView = convertView;
		FollowingHolder holder;

		// A row is inflated only when no recycled view is passed in. Reused rows take their holder
		// from the tag set here.
		if (itemView == null) {
			holder = new FollowingHolder();
			
			itemView = inflater.inflate(R.layout.item_follower, null);
			holder.imgProfile = (CircleImageView) itemView.findViewById(R.id.imgProfile);
			holder.txtDisplayName = (CustomTextView) itemView.findViewById(R.id.txtDisplayName);
			holder.btnFollow = (ImageButton) itemView.findViewById(R.id.btnFollow);
			
			itemView.setTag(holder);
		} else {
			holder = (FollowingHolder) itemView.getTag();
		}
		
		if (object.get(position) != null) {
			// The list is typed as List<FollowerItem>, so no cast is needed, and a null entry
			// skips all binding.
			final FollowerItem followItem = object.get(position);

			ImageLoader.getInstance().displayImage(followItem.profile, holder.imgProfile, SSK.getInstance().displayImageOptions);
			holder.txtDisplayName.setText(followItem.name);
			
			// Set on each bind, so that a reused row opens the profile of the follower it now
			// shows rather than the one it showed before.
			itemView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Timeline.getInstance().currentViewId = followItem.uid;
					Timeline.getInstance().currentViewName = followItem.name;
					SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileViewActivity.class);
				}
			});
		}

		return itemView;
	}
	
  }
