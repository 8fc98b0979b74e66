/*
 * Binds ActivityItem entries to item_activity rows, reusing recycled rows through a holder kept in
 * each row's tag. getView fills both images through ImageLoader with SSK's displayImageOptions and
 * sets the name, description and time text. It also wires two taps. The profile picture writes the
 * item's uid and name into Timeline and then opens ProfileViewActivity. The activity image first
 * asks Timeline for the item's gallery and opens FeedDetailActivity only from that call's
 * callback.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.activity.FeedDetailActivity;
import com.quarirex.sunsilkdiary.activity.ProfileViewActivity;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.model.ActivityItem;
import com.quarirex.sunsilkdiary.util.SSK;
import com.quarirex.sunsilkdiary.util.SSK.Callback;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityAdapter extends ArrayAdapter {

	/**
	 * Caches the five child views of one inflated row so that a recycled row skips the
	 * findViewById lookups.
	 */
	static class ActivityHolder {
		private CircleImageView imgProfile;
		private CustomTextView txtDisplayName;
		private CustomTextView txtDescription;
		private CustomTextView txtCreated;
		private ImageView imgActivity;
	}
	
	private Context adapterContext;
	/**
	 * This is the same list given to the constructor, and getCount, getItem and getView all read
	 * it. It must not be null, and may hold only ActivityItem entries or null, or the cast in
	 * getView throws.
	 */
	private ArrayList<Object> object;

	public ActivityAdapter(Context context, int layoutResourceId, ArrayList<Object> aArray) {
		super(context, layoutResourceId, aArray);
		adapterContext	= context;
		object 			= aArray;
	}
	
	@Override
	public int getCount() {
		return object.size();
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
		ActivityHolder holder;

		// A null convertView means there is no row to reuse, so a new one is inflated and its
		// holder stored as the tag. Otherwise the tag set here earlier is read back.
		if (itemView == null) {
			holder = new ActivityHolder();
			
			itemView = inflater.inflate(R.layout.item_activity, null);
			holder.imgProfile 		= (CircleImageView) itemView.findViewById(R.id.imgProfile);
			holder.txtDisplayName 	= (CustomTextView) itemView.findViewById(R.id.txtDisplayName);
			holder.txtDescription 	= (CustomTextView) itemView.findViewById(R.id.txtDescription);
			holder.txtCreated 		= (CustomTextView) itemView.findViewById(R.id.txtCreated);
			holder.imgActivity 		= (ImageView) itemView.findViewById(R.id.imgActivity);
			
			itemView.setTag(holder);
		} else {
			holder = (ActivityHolder) itemView.getTag();
		}
		
		if (object.get(position) != null) {
			final ActivityItem activityItem = (ActivityItem) object.get(position);

			ImageLoader.getInstance().displayImage(activityItem.profile, holder.imgProfile, SSK.getInstance().displayImageOptions);
			ImageLoader.getInstance().displayImage(activityItem.path, holder.imgActivity, SSK.getInstance().displayImageOptions);
			holder.txtDisplayName.setText(activityItem.name);
			holder.txtDescription.setText(activityItem.description);
			holder.txtCreated.setText(activityItem.timeago);
			
			// Listeners are set again on every bind, because a recycled row would otherwise still
			// act on the item it showed before.
			holder.imgProfile.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Timeline.getInstance().currentViewId = activityItem.uid;
					Timeline.getInstance().currentViewName = activityItem.name;
					SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileViewActivity.class);
				}
			});
			
			holder.imgActivity.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The callback ignores the returned JSON object. FeedDetailActivity is opened
					// only once getGallery calls back.
					Timeline.getInstance().getGallery(activityItem.gid, new Callback() {
						public void doCallback(JSONObject obj) {
							SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailActivity.class);
						}
					});
				}
			});
			
		}

		return itemView;
	}
	
  }
