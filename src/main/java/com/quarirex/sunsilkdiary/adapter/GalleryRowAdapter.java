/*
 * Builds the timeline feed rows, one TimelineItem each: post photo, round profile picture, name,
 * time text, and like and comment counts. Gestures on the photo open the post or like it, the
 * counts open the likers and commenters screens, and the avatar opens the poster's profile; each
 * path first stores what the next screen needs on the Timeline singleton and then calls
 * SSK.newIntent. Posts by the logged-in user also get a delete button that confirms with a dialog,
 * asks Timeline to delete, then removes the item locally. updateAdapter swaps in
 * Timeline.timelineFeed and redraws.
 */
package com.quarirex.sunsilkdiary.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import java.util.ArrayList;

import org.json.JSONObject;

public class GalleryRowAdapter extends ArrayAdapter<Object> {

    /**
     * Used to build the delete dialog; an AlertDialog needs a context that can show a window, such
     * as an Activity.
     */
    private Context adapterContext;
    /**
     * The list the rows show; getCount, getItem and getView read this field rather than the list
     * held by ArrayAdapter, so replacing it in updateAdapter or shrinking it on delete changes
     * what is drawn. Every non-null element must be a TimelineItem, since getView casts it.
     */
    private ArrayList<Object> object;

    public GalleryRowAdapter(Context context, int textViewResourceId, ArrayList<Object> objects) {

        super(context, textViewResourceId, objects);
        this.adapterContext = context;
        this.object = objects;
    }

    /**
     * Only this field is replaced; the row count and getView both read it, and the rows are
     * redrawn.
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FeedHolder feed = null;

        View row = convertView;
        // A new row inflates item_feed and looks up all its child views once, storing them in a
        // FeedHolder tag; a recycled row reuses that holder and skips every findViewById.
        if (row == null) {

            feed = new FeedHolder();
            row = inflater.inflate(R.layout.item_feed, null);
            feed.feedPhoto = (ImageView) row.findViewById(R.id.feedPhoto);
            feed.feedProfilePicture = (CircleImageView) row.findViewById(R.id.feedProfilePicture);
            feed.feedUserContainer = (LinearLayout) row.findViewById(R.id.feedUserContainer);
            feed.feedDisplayName = (CustomTextView) row.findViewById(R.id.feedDisplayName);
            feed.feedCreatedTime = (CustomTextView) row.findViewById(R.id.feedCreatedTime);
            feed.buttonContainer = (LinearLayout) row.findViewById(R.id.buttonContainer);
            feed.feedLikeContainer = (RelativeLayout) row.findViewById(R.id.feedLikeContainer);
            feed.feedLikeTotal = (CustomTextView) row.findViewById(R.id.feedLikeTotal);
            feed.iconLike = (ImageView) row.findViewById(R.id.iconLike);
            feed.feedCommentContainer = (RelativeLayout) row.findViewById(R.id.feedCommentContainer);
            feed.feedCommentTotal = (CustomTextView) row.findViewById(R.id.feedCommentTotal);
            feed.iconComment = (ImageView) row.findViewById(R.id.iconComment);
            feed.iconDelete = (ImageButton) row.findViewById(R.id.iconDelete);

            row.setTag(feed);
        } else {
            feed = (FeedHolder) row.getTag();
        }

        if (object.get(position) != null) {

            // Final so the anonymous listeners below capture the item bound at this position.
            final TimelineItem timelineItem = (TimelineItem) object.get(position);
            ImageLoader.getInstance().displayImage(timelineItem.path, feed.feedPhoto, SSK.getInstance().displayImageOptions);
            ImageLoader.getInstance().displayImage(timelineItem.profile, feed.feedProfilePicture, SSK.getInstance().displayImageOptions);
            feed.feedDisplayName.setText(timelineItem.name);
            feed.feedCreatedTime.setText(timelineItem.timeago);
            // The counts are ints, so they go through String.valueOf; setText with a bare int
            // would be read as a string resource id.
            feed.feedLikeTotal.setText(String.valueOf(timelineItem.like.count));
            feed.feedCommentTotal.setText(String.valueOf(timelineItem.comment.count));

            // A new gesture listener and detector are made on every bind, so taps always act on
            // the item this row currently shows.
            GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

                // Returning true on the down event makes onTouchEvent report the touch as handled,
                // so the photo keeps receiving the rest of the gesture; without it the later
                // events, and with them taps and double taps, would not reach the detector.
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                // A confirmed single tap fires only after the double-tap timeout passes with no
                // second tap, so a double tap never also opens the detail screen.
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {

                    Timeline.getInstance().currentTimelineItem = timelineItem;
                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailActivity.class);
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Sends a like for the logged-in user's uid on this post's gid; the shown
                    // count changes only in the callback.
                    Timeline.getInstance().like(User.getInstance().userProfile.uid, timelineItem.gid, new SSK.Callback() {
                        @Override
                        public void doCallback(JSONObject object) {
                            // The new count is computed locally as one more than before (4 becomes
                            // 5) and the redraw shows it; the callback's JSONObject is not read.
                            timelineItem.like.count++;
                            notifyDataSetChanged();
                            SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Liked");
                        }
                    });
                    return true;
                }
            };

            final GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
            // Hands every touch event on the photo to the detector and returns its result as the
            // listener's own.
            feed.feedPhoto.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            // Ownership is decided by comparing the post's uid with the logged-in user's uid, so
            // uid must not be null. Both branches set the visibility because a recycled row may
            // still show the button from another user's post.
            if (timelineItem.uid.equals(User.getInstance().userProfile.uid)) {
                feed.iconDelete.setVisibility(View.VISIBLE);
                feed.iconDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is deleted until the user confirms with Yes; No only dismisses
                        // the dialog.
                        new AlertDialog.Builder(adapterContext).setTitle("Delete").setMessage("Do you want to remove this post ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback's JSONObject parameter is also named object and
                                // hides the field, which is why the body reaches the list through
                                // GalleryRowAdapter.this.
                                Timeline.getInstance().delete(User.getInstance().userProfile.uid, timelineItem.gid, new SSK.Callback() {
                                    @Override
                                    public void doCallback(JSONObject object) {
                                        // Removes the row's item, wherever it stands in the list
                                        // by then.
                                        GalleryRowAdapter.this.object.remove(timelineItem);
                                        // Stores the same list back into Timeline.timelineUser, so
                                        // the singleton and this adapter share one list.
                                        Timeline.getInstance().timelineUser = GalleryRowAdapter.this.object;
                                        // Redraws so the removed post disappears and the rows
                                        // below it move up.
                                        notifyDataSetChanged();
                                        SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Deleted");
                                    }
                                });
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
            } else {
                feed.iconDelete.setVisibility(View.GONE);
            }
            feed.feedPhoto.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            // Stores the poster's uid and name before newIntent, so both are set when the profile
            // screen starts.
            feed.feedProfilePicture.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Timeline.getInstance().currentViewId = timelineItem.uid;
                    Timeline.getInstance().currentViewName = timelineItem.name;
                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileViewActivity.class);
                }
            });

            // An empty listener still makes the name clickable, so a tap on it is taken by the
            // view and does nothing.
            feed.feedDisplayName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            // The time text works the same way: a tap is consumed and has no effect.
            feed.feedCreatedTime.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            // Tapping the like count stores this post as currentTimelineItem and then opens the
            // likers screen.
            feed.feedLikeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Timeline.getInstance().currentTimelineItem = timelineItem;
                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailLikeActivity.class);
                }
            });

            // The comment count does the same for the comments screen.
            feed.feedCommentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Timeline.getInstance().currentTimelineItem = timelineItem;
                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailCommentActivity.class);
                }
            });
        }

        return row;
    }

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
}
