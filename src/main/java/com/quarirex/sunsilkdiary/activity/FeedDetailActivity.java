/*
 * Shows one timeline post, the one held in Timeline's currentTimelineItem: its photo, author,
 * time, like and comment counts, the comment list, and a comment box that offers @-mention
 * completion from the signed-in user's following list. onCreate finishes at once when no item is
 * set. Otherwise it starts a gallery fetch, binds the views and wires every listener, and onResume
 * re-reads counts and comments from the same shared item. Double-tapping the photo likes it, the
 * owner may delete it, and sending a comment prepends it to the item's comment.data. None of the
 * callbacks reads its JSON response; each works from the shared Timeline and User state instead.
 */
package com.quarirex.sunsilkdiary.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.CommentAdapter;
import com.quarirex.sunsilkdiary.adapter.MentionAdapter;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomMultiAutoCompleteEditText;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.model.CommentItem;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

import java.util.ArrayList;

public class FeedDetailActivity extends ActionBarActivity {

    private ScrollView scrollContainer;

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
    /**
     * Visible only when the post's uid equals the signed-in user's uid; for any other post it is
     * GONE and gets no click listener.
     */
    private ImageButton iconDelete;

    private SwipeRefreshLayout pullToRefreshLayout;
    private ListView commentList;
    private LinearLayout commentContainer;
    private CustomMultiAutoCompleteEditText txtCommentDetail;
    private CustomTextView btnComment;

    /**
     * Built in onCreate over a copy of the item's comments, then refilled with clear and addAll
     * after each fetch, comment or resume.
     */
    private CommentAdapter commentAdapter;
    /**
     * Wraps User's followingList itself rather than a copy; the getFollowing callbacks only call
     * notifyDataSetChanged on it.
     */
    private MentionAdapter mentionAdapter;

    /**
     * Looks up every view field from activity_feed_detail, so it must run after setContentView and
     * before any field is used; onResume depends on it having run.
     */
    private void assignViews() {
        scrollContainer = (ScrollView) findViewById(R.id.scrollContainer);
        feedPhoto = (ImageView) findViewById(R.id.feedPhoto);
        feedProfilePicture = (CircleImageView) findViewById(R.id.feedProfilePicture);
        feedUserContainer = (LinearLayout) findViewById(R.id.feedUserContainer);
        feedDisplayName = (CustomTextView) findViewById(R.id.feedDisplayName);
        feedCreatedTime = (CustomTextView) findViewById(R.id.feedCreatedTime);
        buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
        feedLikeContainer = (RelativeLayout) findViewById(R.id.feedLikeContainer);
        feedLikeTotal = (CustomTextView) findViewById(R.id.feedLikeTotal);
        iconLike = (ImageView) findViewById(R.id.iconLike);
        feedCommentContainer = (RelativeLayout) findViewById(R.id.feedCommentContainer);
        feedCommentTotal = (CustomTextView) findViewById(R.id.feedCommentTotal);
        iconComment = (ImageView) findViewById(R.id.iconComment);
        iconDelete = (ImageButton) findViewById(R.id.iconDelete);
        pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        commentList = (ListView) findViewById(R.id.commentList);
        commentContainer = (LinearLayout) findViewById(R.id.commentContainer);
        txtCommentDetail = (CustomMultiAutoCompleteEditText) findViewById(R.id.txtCommentDetail);
        btnComment = (CustomTextView) findViewById(R.id.btnComment);
    }

    /**
     * Re-reads the like count, the comment count and the comment list from the shared item each
     * time the screen returns. Comments added in FeedDetailCommentActivity go into the same
     * comment.data and count, so they show here. It uses feedLikeTotal and commentAdapter, which
     * exist only when onCreate found an item and ran its setup.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Makes this screen SSK's current activity; the dialog, toasts and new intents below all
        // take their context from getCurrentActivity.
        SSK.getInstance().setCurrentActivity(this);

        feedLikeTotal.setText(String.valueOf(Timeline.getInstance().currentTimelineItem.like.count));
        feedCommentTotal.setText(String.valueOf(Timeline.getInstance().currentTimelineItem.comment.count));

        // The adapter holds its own list, so it is emptied and refilled from comment.data rather
        // than pointed at it.
        commentAdapter.clear();
        commentAdapter.addAll(Timeline.getInstance().currentTimelineItem.comment.data);
        commentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_detail);
        // Without a selected post there is nothing to show, so the activity finishes and no views,
        // adapters or listeners are set up.
        if (Timeline.getInstance().currentTimelineItem != null) {

            // The flag is raised before the gallery request and lowered inside its callback, just
            // before the getFollowing request is made there, so the following list is fetched only
            // after the gallery call completes.
            HttpClient.getInstance().isChainLoading = true;
            // This callback uses commentAdapter and mentionAdapter, which are assigned further
            // down in onCreate, so both must exist by the time it runs.
            Timeline.getInstance().getGallery(Timeline.getInstance().currentTimelineItem.gid, new SSK.Callback() {
                @Override
                public void doCallback(JSONObject response) {
                    // Refills the list from the item's comment.data as it stands when the gallery
                    // request completes.
                    commentAdapter.clear();
                    commentAdapter.addAll(Timeline.getInstance().currentTimelineItem.comment.data);
                    commentAdapter.notifyDataSetChanged();
                    HttpClient.getInstance().isChainLoading = false;

                    User.getInstance().getFollowing(User.getInstance().userProfile.uid, new SSK.Callback() {
                        @Override
                        public void doCallback(JSONObject response) {
                            mentionAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });

            SSK.getInstance().setCurrentActivity(this);
            SSK.getInstance().initActionBarWithTitle();
            SSK.getInstance().setActionBarWithTitle("PHOTO");
            SSK.getInstance().setActionBarWithTitleButton(true);

            // Views are bound only after the action bar setup; every statement below uses them.
            assignViews();

            // The post image comes from the item's path and the round avatar from its profile
            // value.
            ImageLoader.getInstance().displayImage(Timeline.getInstance().currentTimelineItem.path, feedPhoto);
            ImageLoader.getInstance().displayImage(Timeline.getInstance().currentTimelineItem.profile, feedProfilePicture);

            feedDisplayName.setText(Timeline.getInstance().currentTimelineItem.name);
            feedCreatedTime.setText(Timeline.getInstance().currentTimelineItem.timeago);

            // onDown must return true: the photo's touch listener passes on the detector's result,
            // and returning false for the down event would stop the photo from getting the rest of
            // the gesture, so no double tap would be seen.
            GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Single taps are consumed and do nothing.
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Sends a like from the signed-in user. On success the local count goes up by
                    // one and is shown, without reading any count from the response; for example,
                    // a count of 4 becomes 5.
                    Timeline.getInstance().like(
                            User.getInstance().userProfile.uid,
                            Timeline.getInstance().currentTimelineItem.gid,
                            new SSK.Callback() {
                                @Override
                                public void doCallback(JSONObject response) {
                                    // change total
                                    Timeline.getInstance().currentTimelineItem.like.count = Timeline.getInstance().currentTimelineItem.like.count + 1;
                                    feedLikeTotal.setText(String.valueOf(Timeline.getInstance().currentTimelineItem.like.count));

                                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Liked");
                                }
                            }
                    );
                    return true;
                }
            };
            // One detector is kept for all touches on the photo because it keeps state between the
            // first and second tap of a double tap.
            final GestureDetector gestureDetector = new GestureDetector(gestureListener);
            feedPhoto.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            // Only the post's owner gets the delete button.
            if (Timeline.getInstance().currentTimelineItem.uid.equals(User.getInstance().userProfile.uid)) {
                iconDelete.setVisibility(View.VISIBLE);
                iconDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation dialog is built on SSK's current activity, which
                        // onCreate and onResume set to this screen.
                        new AlertDialog.Builder(SSK.getInstance().getCurrentActivity())
                                .setTitle("Delete")
                                .setMessage("Do you want to remove this post ?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Timeline.getInstance().delete(User.getInstance().userProfile.uid, Timeline.getInstance().currentTimelineItem.gid, new SSK.Callback() {
                                            @Override
                                            public void doCallback(JSONObject response) {
                                                // After the delete call succeeds, the post is looked
                                                // up by object in both cached lists; indexOf gives
                                                // -1 when a list does not hold it, and that list is
                                                // then left alone. The toast is shown and the screen
                                                // closes.
                                                int indexFeed = Timeline.getInstance().timelineFeed.indexOf(Timeline.getInstance().currentTimelineItem);
                                                int indexUser = Timeline.getInstance().timelineUser.indexOf(Timeline.getInstance().currentTimelineItem);
                                                if (indexFeed != -1) {
                                                    Timeline.getInstance().timelineFeed.remove(indexFeed);
                                                }
                                                if (indexUser != -1) {
                                                    Timeline.getInstance().timelineUser.remove(indexUser);
                                                }
                                                SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Deleted");
                                                finish();
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
            } else {
                iconDelete.setVisibility(View.GONE);
            }

            // The counts are set here from the shared item and set again each time onResume runs.
            feedLikeTotal.setText(String.valueOf(Timeline.getInstance().currentTimelineItem.like.count));
            feedCommentTotal.setText(String.valueOf(Timeline.getInstance().currentTimelineItem.comment.count));

            // The comment list is backed by a copy of the item's comments, so clearing it leaves
            // the item's own comment.data list as it is.
            commentAdapter = new CommentAdapter(this, 0, new ArrayList<CommentItem>(Timeline.getInstance().currentTimelineItem.comment.data));
            commentList.setAdapter(commentAdapter);

            mentionAdapter = new MentionAdapter(this, 0, User.getInstance().followingList);
            txtCommentDetail.setAdapter(mentionAdapter);
            // Suggestions start once one character follows the '@'.
            txtCommentDetail.setThreshold(1);
            // Makes each '@' mention a completion token: the text after the '@' is matched against
            // the following list, and a chosen name replaces it followed by a space.
            txtCommentDetail.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {

                @Override
                public int findTokenStart(CharSequence text, int cursor) {
                    // Walks back from the cursor to just after the nearest '@'. Example: in "hi
                    // @jo" with the cursor at 6, the walk stops at 4, so the token is "jo". The
                    // walk does not stop at spaces, so in "@jo x" with the cursor at 5, the start
                    // is 1.
                    int i = cursor;

                    while (i > 0 && text.charAt(i - 1) != '@') {
                        i--;
                    }
                    //Check if token really started with @
                    if (i < 1 || text.charAt(i - 1) != '@') {
                        // No '@' before the cursor: the start equals the cursor, so the token is
                        // empty and the threshold of one character keeps suggestions from showing.
                        return cursor;
                    }

                    return i;
                }

                @Override
                public int findTokenEnd(CharSequence text, int cursor) {
                    // The token ends at the first space at or after the cursor, or at the end of
                    // the text. Example: in "@jo x" from cursor 1, the end is 3.
                    int i = cursor;
                    int len = text.length();

                    while (i < len) {
                        if (text.charAt(i) == ' ') {
                            return i;
                        } else {
                            i++;
                        }
                    }

                    return len;
                }

                @Override
                public CharSequence terminateToken(CharSequence text) {
                    // Trailing spaces are counted back first, and the completed name is then
                    // returned with one space appended.
                    int i = text.length();

                    while (i > 0 && text.charAt(i - 1) == ' ') {
                        i--;
                    }

                    if (i > 0 && text.charAt(i - 1) == ' ') {
                        return text;
                    } else {
                        // Spans on the chosen text are copied onto the new SpannableString over
                        // the original length, so the added space carries none.
                        if (text instanceof Spanned) {
                            SpannableString sp = new SpannableString(text + " ");
                            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                            return sp;
                        } else {
                            return text + " ";
                        }
                    }
                }
            });
            txtCommentDetail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Moves the suggestion dropdown up to the caret's line: the offset is that
                    // line's baseline minus the view's height. Example: a baseline of 40 in a view
                    // 200 pixels high gives -160. It is recomputed before every edit, so the
                    // dropdown follows the caret as lines are added.
                    Layout layout = txtCommentDetail.getLayout();
                    int pos = txtCommentDetail.getSelectionStart();
                    int line = layout.getLineForOffset(pos);
                    int baseline = layout.getLineBaseline(line);
                    int bottom = txtCommentDetail.getHeight();
                    txtCommentDetail.setDropDownVerticalOffset(baseline - bottom);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters mentions by the text after the last '@' anywhere in the box, not the
                    // one nearest the cursor. Example: "hi @ann" filters on "ann". With no '@' the
                    // previous filter stays.
                    int begin = s.toString().lastIndexOf("@");
                    if (begin != -1) {
                        String filter = s.toString().substring(begin, s.toString().length()).replace("@", "");
                        mentionAdapter.getFilter().filter(filter);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            feedProfilePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile screen is given the author's uid and name through Timeline, so
                    // both are set before it starts.
                    Timeline.getInstance().currentViewId = Timeline.getInstance().currentTimelineItem.uid;
                    Timeline.getInstance().currentViewName = Timeline.getInstance().currentTimelineItem.name;

                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileViewActivity.class);
                }
            });

            // The comment and like screens work from the same currentTimelineItem, so they open on
            // this post.
            feedCommentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timeline.getInstance().currentTimelineItem = Timeline.getInstance().currentTimelineItem;
                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailCommentActivity.class);
                }
            });

            feedLikeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timeline.getInstance().currentTimelineItem = Timeline.getInstance().currentTimelineItem;
                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedDetailLikeActivity.class);
                }
            });

            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty text sends nothing.
                    if (!txtCommentDetail.getText().toString().isEmpty()) {
                        Timeline.getInstance().comment(
                                User.getInstance().userProfile.uid,
                                Timeline.getInstance().currentTimelineItem.gid,
                                txtCommentDetail.getText().toString(),
                                new SSK.Callback() {
                                    @Override
                                    public void doCallback(JSONObject response) {
                                        // indexOf gives -1 when the post is not in timelineFeed,
                                        // and the write-back at the end is then skipped.
                                        int itemIndex = Timeline.getInstance().timelineFeed.indexOf(Timeline.getInstance().currentTimelineItem);
                                        // The comment is not fetched again. A local CommentItem
                                        // with the time "now" and the user's own name, picture and
                                        // uid is put at index 0, and count is set from the list
                                        // size. Example: 3 comments become 4, with the new one
                                        // first. Its text is read from the box before the box is
                                        // cleared below.
                                        CommentItem commentItem = new CommentItem(null, txtCommentDetail.getText().toString(), null, "now", User.getInstance().userProfile.name, User.getInstance().userProfile.profile, User.getInstance().userProfile.uid);
                                        Timeline.getInstance().currentTimelineItem.comment.data.add(0, commentItem);
                                        Timeline.getInstance().currentTimelineItem.comment.count = Timeline.getInstance().currentTimelineItem.comment.data.size();

                                        // The adapter's copy is rebuilt from the updated
                                        // comment.data so the new comment shows first.
                                        commentAdapter.clear();
                                        commentAdapter.addAll(Timeline.getInstance().currentTimelineItem.comment.data);

                                        commentAdapter.notifyDataSetChanged();
                                        SSK.getInstance().hideSoftKeyboard();

                                        // The label shows the list size, which matches the count
                                        // just stored.
                                        feedCommentTotal.setText(String.valueOf(Timeline.getInstance().currentTimelineItem.comment.data.size()));
                                        txtCommentDetail.setText("");

                                        // update the cached item in the feed list
                                        if (itemIndex != -1) {
                                            Timeline.getInstance().timelineFeed.set(itemIndex, Timeline.getInstance().currentTimelineItem);
                                        }
                                    }
                                }
                        );
                    }
                }
            });

            // Fetches the post again, refills the list from comment.data, and then stops the
            // spinner, which keeps turning until this callback runs.
            pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Timeline.getInstance().getGallery(Timeline.getInstance().currentTimelineItem.gid, new SSK.Callback() {
                        @Override
                        public void doCallback(JSONObject response) {
                            commentAdapter.clear();
                            commentAdapter.addAll(Timeline.getInstance().currentTimelineItem.comment.data);
                            commentAdapter.notifyDataSetChanged();
                            pullToRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            });
        } else {
            finish();
        }
    }
}
