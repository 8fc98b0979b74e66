/*
 * Renders CommentItem entries as item_comment rows with avatar, author name, comment text and
 * time. The row's child views are kept in a holder stored as the view tag, so recycled rows skip
 * the lookups. Tapping anywhere on a row writes the commenter's uid and name into Timeline and
 * then opens ProfileViewActivity through SSK.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.activity.ProfileViewActivity;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.model.CommentItem;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.List;

public class CommentAdapter extends ArrayAdapter {

	static class CommentHolder {
		private CircleImageView imgProfile;
		private CustomTextView txtDisplayName;
		private CustomTextView txtComment;
		private CustomTextView txtCreated;
	}
	
	private Context adapterContext;
	/**
	 * Typed as List<CommentItem>, so getView needs no cast. getCount treats a null list as empty
	 * and returns 0, so the list view asks getView for no row.
	 */
	private List<CommentItem> object;

	public CommentAdapter(Context context, int layoutResourceId, List<CommentItem> list) {
		super(context, layoutResourceId, list);
		adapterContext	= context;
		object 			= list;
	}
	
	@Override
	public int getCount() {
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
		CommentHolder holder;

		// A fresh row is inflated only when there is no recycled one to reuse. The holder set as
		// its tag is what the else branch reads back.
		if (itemView == null) {
			holder = new CommentHolder();
			
			itemView = inflater.inflate(R.layout.item_comment, null);
			holder.imgProfile 		= (CircleImageView) itemView.findViewById(R.id.imgProfile);
			holder.txtDisplayName 	= (CustomTextView) itemView.findViewById(R.id.txtDisplayName);
			holder.txtComment 		= (CustomTextView) itemView.findViewById(R.id.txtComment);
			holder.txtCreated 		= (CustomTextView) itemView.findViewById(R.id.txtCreated);
			
			itemView.setTag(holder);
		} else {
			holder = (CommentHolder) itemView.getTag();
		}
		
		if (object.get(position) != null) {
			final CommentItem commentItem = object.get(position);
			
			ImageLoader.getInstance().displayImage(commentItem.profile, holder.imgProfile, SSK.getInstance().displayImageOptions);
			
			holder.txtDisplayName.setText(commentItem.name);
			// The comment body comes from the item's description field.
			holder.txtComment.setText(commentItem.description);
			holder.txtCreated.setText(commentItem.timeago);
			
			// The click target is the whole row. Setting it on each bind replaces the listener
			// left from the item the recycled row showed before.
			itemView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Timeline.getInstance().currentViewId = commentItem.uid;
					Timeline.getInstance().currentViewName = commentItem.name;
					SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileViewActivity.class);
				}
			});
		}

		return itemView;
	}
	
  }
