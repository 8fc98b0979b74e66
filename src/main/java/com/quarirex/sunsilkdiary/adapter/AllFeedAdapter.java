/*
 * Shows TimelineItem photos as item_gallery_grid cells. Each cell holds a single ImageView, cached
 * in a holder on the row's tag so that recycled cells skip the lookup. Tapping a photo stores that
 * item in Timeline's currentTimelineItem, and only then calls newIntent for FeedDetailActivity.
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
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.model.TimelineItem;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.ArrayList;

public class AllFeedAdapter extends ArrayAdapter {

	static class AllDiaryHolder {
		ImageView diaryPhoto;
	}
	
	private Context adapterContext;
	/**
	 * Read directly by getCount, getItem and getView. A null list throws in getCount, and every
	 * non-null entry must be a TimelineItem for the cast in getView.
	 */
	private ArrayList<Object> object;

	public AllFeedAdapter(Context context, int layoutResourceId, ArrayList<Object> aArray) {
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
		AllDiaryHolder holder;

		if (itemView == null) {
			holder = new AllDiaryHolder();
			
			itemView = inflater.inflate(R.layout.item_gallery_grid, null);
			holder.diaryPhoto = (ImageView) itemView.findViewById(R.id.diaryPhoto);
			itemView.setTag(holder);
		} else {
			holder = (AllDiaryHolder) itemView.getTag();
		}
		
		if (object.get(position) != null) {
			final TimelineItem timelineItem = (TimelineItem) object.get(position);
			
			ImageLoader.getInstance().displayImage(timelineItem.path, holder.diaryPhoto, SSK.getInstance().displayImageOptions);
			
			// The listener captures this position's item and is replaced on each bind, so a
			// recycled cell opens the photo it now shows.
			holder.diaryPhoto.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Timeline.getInstance().currentTimelineItem = timelineItem;
					SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailActivity.class);
				}
			});
		}

		return itemView;
	}
	
  }
