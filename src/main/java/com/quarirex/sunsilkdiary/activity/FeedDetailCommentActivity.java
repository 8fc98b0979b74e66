/*
 * Shows only the comments of Timeline's currentTimelineItem with a box to add one, using the same
 * '@' mention completion over the user's following list as FeedDetailActivity. onCreate finishes
 * when no item is set. Otherwise it binds the views and builds a comment adapter over a copy of
 * comment.data, then fetches the post and the following list and wires sending and
 * pull-to-refresh. A sent comment is prepended to the shared item's comment.data and its count is
 * updated, which FeedDetailActivity.onResume reads back when the user returns there.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.CommentAdapter;
import com.quarirex.sunsilkdiary.adapter.MentionAdapter;
import com.quarirex.sunsilkdiary.custom.CustomMultiAutoCompleteEditText;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.model.CommentItem;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

import java.util.ArrayList;

public class FeedDetailCommentActivity extends ActionBarActivity {

    private SwipeRefreshLayout pullToRefreshLayout;
    private ListView commentList;
    private LinearLayout commentContainer;
    private CustomMultiAutoCompleteEditText txtCommentDetail;
    private TextView btnComment;

    /**
     * Holds its own copy of the comments and is refilled with clear and addAll after each fetch or
     * sent comment.
     */
    private CommentAdapter commentAdapter;
    /**
     * Wraps User's followingList directly; the getFollowing callback only calls
     * notifyDataSetChanged on it.
     */
    private MentionAdapter mentionAdapter;

    /**
     * Binds the five views of activity_feed_detail_comment; onCreate calls it before any view is
     * touched.
     */
    private void assignViews() {
        pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        commentList = (ListView) findViewById(R.id.commentList);
        commentContainer = (LinearLayout) findViewById(R.id.commentContainer);
        txtCommentDetail = (CustomMultiAutoCompleteEditText) findViewById(R.id.txtCommentDetail);
        btnComment = (TextView) findViewById(R.id.btnComment);
    }

    /**
     * Only makes this screen SSK's current activity again; unlike FeedDetailActivity, it does not
     * reload counts or comments on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SSK.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_detail_comment);
        // Without a selected post, the screen finishes without setting anything up.
        if (Timeline.getInstance().currentTimelineItem != null) {
            SSK.getInstance().setCurrentActivity(this);
            SSK.getInstance().initActionBarWithTitle();
            SSK.getInstance().setActionBarWithTitle("COMMENT");
            SSK.getInstance().setActionBarWithTitleButton(true);

            assignViews();

            // The adapter is backed by a copy of the item's comments, so clearing it leaves the
            // item's own comment.data list as it is.
            commentAdapter = new CommentAdapter(this, 0, new ArrayList<CommentItem>(Timeline.getInstance().currentTimelineItem.comment.data));
            commentList.setAdapter(commentAdapter);

            mentionAdapter = new MentionAdapter(this, 0, User.getInstance().followingList);
            txtCommentDetail.setAdapter(mentionAdapter);
            // Suggestions start once one character follows the '@'.
            txtCommentDetail.setThreshold(1);
            txtCommentDetail.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {

                @Override
                public int findTokenStart(CharSequence text, int cursor) {
                    // A token starts just after the nearest '@' before the cursor, even across
                    // spaces. Example: in "hi @jo" with the cursor at 6, the start is 4.
                    int i = cursor;

                    while (i > 0 && text.charAt(i - 1) != '@') {
                        i--;
                    }
                    //Check if token really started with @
                    if (i < 1 || text.charAt(i - 1) != '@') {
                        // With no '@' before the cursor, the start equals the cursor, so the token
                        // is empty and nothing is suggested.
                        return cursor;
                    }

                    return i;
                }

                @Override
                public int findTokenEnd(CharSequence text, int cursor) {
                    // The token ends at the first space at or after the cursor, or at the end of
                    // the text.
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
                    // The chosen name is returned with one space appended, and spans are copied
                    // over when the input is Spanned.
                    int i = text.length();

                    while (i > 0 && text.charAt(i - 1) == ' ') {
                        i--;
                    }

                    if (i > 0 && text.charAt(i - 1) == ' ') {
                        return text;
                    } else {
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
                    // Keeps the dropdown at the caret's line: the offset is the baseline minus the
                    // view height, for example 40 - 200 = -160.
                    Layout layout = txtCommentDetail.getLayout();
                    int pos = txtCommentDetail.getSelectionStart();
                    int line = layout.getLineForOffset(pos);
                    int baseline = layout.getLineBaseline(line);
                    int bottom = txtCommentDetail.getHeight();
                    txtCommentDetail.setDropDownVerticalOffset(baseline - bottom);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on the text after the last '@' in the box; for example, "hi @ann"
                    // filters on "ann".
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

            // isRequireLoading is false only while the two requests below are made, and it is set
            // back to true straight after, not in their callbacks.
            HttpClient.getInstance().isRequireLoading = false;
            // The gallery and following requests start together rather than one after the other,
            // and each callback updates only its own adapter.
            Timeline.getInstance().getGallery(Timeline.getInstance().currentTimelineItem.gid, new SSK.Callback() {
                @Override
                public void doCallback(JSONObject response) {
                    commentAdapter.clear();
                    commentAdapter.addAll(Timeline.getInstance().currentTimelineItem.comment.data);
                    commentAdapter.notifyDataSetChanged();
                }
            });
            User.getInstance().getFollowing(User.getInstance().userProfile.uid, new SSK.Callback() {
                @Override
                public void doCallback(JSONObject response) {
                    mentionAdapter.notifyDataSetChanged();
                }
            });
            HttpClient.getInstance().isRequireLoading = true;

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
                                        // -1 means the post is not in timelineFeed, and the
                                        // write-back at the end is then skipped.
                                        int itemIndex = Timeline.getInstance().timelineFeed.indexOf(Timeline.getInstance().currentTimelineItem);

                                        // The new comment is built locally with the time "now" and
                                        // the user's own details, then put first; count follows
                                        // the list size, so 3 becomes 4.
                                        CommentItem commentItem = new CommentItem(null, txtCommentDetail.getText().toString(), null, "now", User.getInstance().userProfile.name, User.getInstance().userProfile.profile, User.getInstance().userProfile.uid);
                                        Timeline.getInstance().currentTimelineItem.comment.data.add(0, commentItem);
                                        Timeline.getInstance().currentTimelineItem.comment.count = Timeline.getInstance().currentTimelineItem.comment.data.size();

                                        commentAdapter.clear();
                                        commentAdapter.addAll(Timeline.getInstance().currentTimelineItem.comment.data);

                                        commentAdapter.notifyDataSetChanged();
                                        SSK.getInstance().hideSoftKeyboard();
                                        // The box is cleared only after its text has gone into the
                                        // CommentItem above.
                                        txtCommentDetail.setText("");
                                        commentAdapter.notifyDataSetChanged();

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

            // Fetches the post again, refills the list, and then stops the spinner, which keeps
            // turning until this callback runs.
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
