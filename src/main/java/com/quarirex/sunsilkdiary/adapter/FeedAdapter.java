/*
 * Drives the feed list. Each TimelineItem becomes an item_feed row with photo, avatar, name, time
 * and like and comment totals, its views cached in a holder on the row's tag. Photo touches go
 * through a GestureDetector: a confirmed single tap opens FeedDetailActivity, and a double tap
 * sends a like to Timeline and raises the shown count when the call returns. Rows whose uid
 * matches User's userProfile uid show a delete button. After a confirm dialog it asks Timeline to
 * delete the post and removes the post from the list on callback. Other taps store the item or
 * user in Timeline fields before opening the like, comment or profile screen.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.activity.FeedDetailActivity;
import com.quarirex.sunsilkdiary.activity.FeedDetailCommentActivity;
import com.quarirex.sunsilkdiary.activity.FeedDetailLikeActivity;
import com.quarirex.sunsilkdiary.activity.ProfileViewActivity;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.model.TimelineItem;
import com.quarirex.sunsilkdiary.util.SSK;
import com.quarirex.sunsilkdiary.util.SSK.Callback;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedAdapter extends ArrayAdapter<Object> {

	/**
	 * Holds the thirteen child views of one row, looked up once when the row is inflated.
	 */
	static class FeedHolder {
		private ImageView feedPhoto;
		private CircleImageView feedProfilePicture;
		private LinearLayout feedUserContainer;
		private CustomTextView feedDisplayName;
		private CustomTextView feedCreatedTime;
		private LinearLayout buttonContainer;
		private RelativeLayout feedLikeContainer;
		private CustomTextView feedLikeTotal;
		private ImageView iconLike;
		private RelativeLayout feedCommentContainer;
		private CustomTextView feedCommentTotal;
		private ImageView iconComment;
		private ImageButton iconDelete;
	}
	
	/**
	 * Kept to build the delete confirmation dialog in getView.
	 */
	private Context adapterContext;
	/**
	 * Starts as the constructor's list, but updateAdapter can repoint it to Timeline's feed.
	 * ArrayAdapter keeps its own reference to the original list, so its add, remove and clear act
	 * on that list. Counts and rows, however, come from this field.
	 */
	private ArrayList<Object> object;

	public FeedAdapter(Context context, int layoutResourceId, ArrayList<Object> aArray) {
		super(context, layoutResourceId, aArray);
		adapterContext	= context;
		object 			= aArray;
	}
	
	/**
	 * Repoints this adapter's own reference to Timeline's feed and redraws. The row count comes
	 * from that reference too.
	 */
	public void updateAdapter() {
		object = Timeline.getInstance().timelineFeed;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return object.size();
	}
	
	@Override
	public Object getItem(int position) {
		return object.get(position);
	}
	
	/**
	 * getItemId is not overridden here, so ArrayAdapter's default, which returns the position as
	 * the id, applies to these rows.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View itemView = convertView;
		FeedHolder holder;

		if (itemView == null) {
			holder = new FeedHolder();
			
			itemView = inflater.inflate(R.layout.item_feed, null);
			holder.feedPhoto 			= (ImageView) itemView.findViewById(R.id.feedPhoto);
			holder.feedProfilePicture 	= (CircleImageView) itemView.findViewById(R.id.feedProfilePicture);
			holder.feedUserContainer 	= (LinearLayout) itemView.findViewById(R.id.feedUserContainer);
			holder.feedDisplayName 		= (CustomTextView) itemView.findViewById(R.id.feedDisplayName);
			holder.feedCreatedTime 		= (CustomTextView) itemView.findViewById(R.id.feedCreatedTime);
			holder.buttonContainer 		= (LinearLayout) itemView.findViewById(R.id.buttonContainer);
			holder.feedLikeContainer 	= (RelativeLayout) itemView.findViewById(R.id.feedLikeContainer);
			holder.feedLikeTotal 		= (CustomTextView) itemView.findViewById(R.id.feedLikeTotal);
			holder.iconLike 			= (ImageView) itemView.findViewById(R.id.iconLike);
			holder.feedCommentContainer = (RelativeLayout) itemView.findViewById(R.id.feedCommentContainer);
			holder.feedCommentTotal 	= (CustomTextView) itemView.findViewById(R.id.feedCommentTotal);
			holder.iconComment 			= (ImageView) itemView.findViewById(R.id.iconComment);
			holder.iconDelete 			= (ImageButton) itemView.findViewById(R.id.iconDelete);
			
			itemView.setTag(holder);
		} else {
			holder = (FeedHolder) itemView.getTag();
		}
		
		// Entries must be TimelineItem or null. The item's like and comment must be non-null,
		// because their counts are read unconditionally below.
		if (object.get(position) != null) {
			final TimelineItem timelineItem = (TimelineItem) object.get(position);

			ImageLoader.getInstance().displayImage(timelineItem.path, holder.feedPhoto, SSK.getInstance().displayImageOptions);
			ImageLoader.getInstance().displayImage(timelineItem.profile, holder.feedProfilePicture, SSK.getInstance().displayImageOptions);
			holder.feedDisplayName.setText(timelineItem.name);
			holder.feedCreatedTime.setText(timelineItem.timeago);
			// The counts are ints turned into text. Passing an int straight to setText would be
			// read as a string resource id.
			holder.feedLikeTotal.setText(String.valueOf(timelineItem.like.count));
			holder.feedCommentTotal.setText(String.valueOf(timelineItem.comment.count));
			
			// Double Tap
			SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
		        // Returning true from onDown lets GestureDetector's onTouchEvent report the down
		        // event as handled. The touch listener then returns true, so the view keeps
		        // receiving the rest of the gesture.
		        public boolean onDown(MotionEvent e) {
		        	return true;
		        }
		        // Fires only after the double-tap timeout passes without a second tap, so a double
		        // tap does not also open the detail screen.
		        public boolean onSingleTapConfirmed(MotionEvent e) {
					Timeline.getInstance().currentTimelineItem = timelineItem;
					SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailActivity.class);
		        	return true;
		        }
		        public boolean onDoubleTap(MotionEvent e){
		        	// The local count rises only when the like call returns, and obj is not
		        	// inspected. notifyDataSetChanged then redraws the rows, so a post showing 4
		        	// likes reads 5.
		        	Timeline.getInstance().like(User.getInstance().userProfile.uid, timelineItem.gid, new Callback() {
						public void doCallback(JSONObject obj) {
							timelineItem.like.count++;
							notifyDataSetChanged();
							SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Liked");
						}
					});
		        	return true;
		        }
		    };
		    final GestureDetector gestureDetector = new GestureDetector(gestureListener);
				
			// Each bind sets a new touch listener with a new detector tied to this row's item, so
			// a recycled photo view reacts for the post it now shows.
			holder.feedPhoto.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
				
				
			// Remove
			if (timelineItem.uid.equals(User.getInstance().userProfile.uid)) {
				holder.iconDelete.setVisibility(View.VISIBLE);
				holder.iconDelete.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						new AlertDialog.Builder(adapterContext)
							.setTitle("Delete").setMessage("Do you want to remove this post ?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The row's item is removed only after the delete call returns,
									// wherever it stands in the list by then. The same list is then
									// stored back as Timeline's feed.
									Timeline.getInstance().delete(User.getInstance().userProfile.uid, timelineItem.gid, new Callback() {
										public void doCallback(JSONObject obj) {
											object.remove(timelineItem);
											Timeline.getInstance().timelineFeed = object;
											// After the removal, redrawing makes the list recount
											// from object, so the deleted row disappears.
											notifyDataSetChanged();
											SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Deleted");
										}
									});
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					}
				});
			} else {
				// GONE must be set explicitly. Otherwise a recycled row that last showed the
				// user's own post would keep a visible delete button still bound to that post.
				holder.iconDelete.setVisibility(View.GONE);
			}
				
			holder.feedProfilePicture.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Timeline.getInstance().currentViewId = timelineItem.uid;
					Timeline.getInstance().currentViewName = timelineItem.name;
					SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileViewActivity.class);
				}
			});
			
			// These empty listeners make the name and time views clickable while giving them no
			// action.
			holder.feedDisplayName.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			holder.feedCreatedTime.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			
			// Both totals first store this post in currentTimelineItem, the same field the single
			// tap sets, and only then call newIntent for their own screen.
			holder.feedLikeContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Timeline.getInstance().currentTimelineItem = timelineItem;
					SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailLikeActivity.class);
				}
			});
			
			holder.feedCommentContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Timeline.getInstance().currentTimelineItem = timelineItem;
					SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailCommentActivity.class);
				}
			});
			
		}

		return itemView;
	}
	
  }
