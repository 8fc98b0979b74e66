/*
 * Shows another user's profile header and a swipe-refreshable grid of that user's posts, with a
 * button to follow or unfollow them. onCreate captures the id held in Timeline's shared
 * currentViewId and clears the shared timelineUser list that backs the grid adapter. It then
 * chains a profile load into a timeline load, so the grid is filled only after the header data has
 * arrived. updateView copies the loaded viewUserProfile onto the views and rebinds the follow
 * button; each click handler runs a chain of requests whose last callback calls updateView again,
 * so the button flips to match the new follow state.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.GalleryGridAdapter;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.fragment.TabBarMain;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;
import com.quarirex.sunsilkdiary.util.SSK.Callback;

import org.json.JSONObject;

public class ProfileUserActivity extends ActionBarActivity {
	/**
	 * Both timeline-load callbacks stop its spinner, the one started by onCreate and the one
	 * started by a swipe.
	 */
	private SwipeRefreshLayout pullToRefreshLayout;
	// TopContainer
	private RelativeLayout topContainer;
	// ProfileContainer
	private LinearLayout profileContainer;
	private CircleImageView imgProfile;
	// PostContainer
	private RelativeLayout postContainer;
	private CustomTextView txtPostCount;
	// FollowerContainer
	private RelativeLayout followerContainer;
	private CustomTextView txtFollowerCount;
	// FollowingContainer
	private RelativeLayout followingContainer;
	private CustomTextView txtFollowingCount;
	// FollowContainer
	private ImageButton btnFollow;
	// GalleryButton Container
	private ImageButton btnGalleryGrid;
	private ImageButton btnGalleryRow;
	private ImageButton btnGalleryTag;
	// GalleryContainer
	private GridView profileGridView;
	/**
	 * Wraps Timeline's timelineUser list itself, so after a timeline load only
	 * notifyDataSetChanged is needed to show the new items.
	 */
	private GalleryGridAdapter galleryGridAdapter;
	private TabBarMain tabBarMain;
	// The id of the user this screen shows
	private String viewId;

	/**
	 * Must run after setContentView, or each findViewById returns null; it also looks up the tab
	 * bar fragment that onResume marks.
	 */
	private void assignViews() {
		// TopContainer
		topContainer = (RelativeLayout) findViewById(R.id.topContainer);
		// ProfileContainer
		profileContainer = (LinearLayout) findViewById(R.id.profileContainer);
		imgProfile = (CircleImageView) findViewById(R.id.imgProfile);
		// PostContainer
		postContainer = (RelativeLayout) findViewById(R.id.postContainer);
		txtPostCount = (CustomTextView) findViewById(R.id.txtPostCount);
		// FollowerContainer
		followerContainer = (RelativeLayout) findViewById(R.id.followerContainer);
		txtFollowerCount = (CustomTextView) findViewById(R.id.txtFollowerCount);
		// FollowingContainer
		followingContainer = (RelativeLayout) findViewById(R.id.followingContainer);
		txtFollowingCount = (CustomTextView) findViewById(R.id.txtFollowingCount);
		// FollowContainer
		btnFollow = (ImageButton) findViewById(R.id.btnFollow);
		// GalleryButton Container
		btnGalleryGrid = (ImageButton) findViewById(R.id.btnGalleryGrid);
		btnGalleryRow = (ImageButton) findViewById(R.id.btnGalleryRow);
		btnGalleryTag = (ImageButton) findViewById(R.id.btnGalleryTag);
		// GalleryContainer
		pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
		profileGridView = (GridView) findViewById(R.id.profileGridView);
		// TabBarMenu
		tabBarMain = (TabBarMain) getSupportFragmentManager().findFragmentById(R.id.tabMenu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The toasts in updateView are shown on SSK's current activity, so returning here must
		// make this activity current again.
		SSK.getInstance().setCurrentActivity(this);
		// Another profile opened meanwhile changed the shared id; this screen's user is current again.
		Timeline.getInstance().currentViewId = viewId;
		tabBarMain.setActive(R.id.btnMain01);
		// Redraws only the picture and title from the shared viewUserProfile; the counts keep
		// whatever updateView last wrote.
		ImageLoader.getInstance().displayImage(User.getInstance().viewUserProfile.profile, imgProfile, SSK.getInstance().displayImageOptions);
		SSK.getInstance().setActionBarWithTitle(User.getInstance().viewUserProfile.name);
		SSK.getInstance().setActionBarWithTitleButton(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_user);
		// Captured so that onResume can write it back after another profile screen has overwritten
		// the shared id.
		viewId = Timeline.getInstance().currentViewId;
		// An empty id closes the screen, but finish() only schedules the close, so the rest of
		// onCreate still runs.
		if (Timeline.getInstance().currentViewId.isEmpty()) {
			finish();
		}
		SSK.getInstance().setCurrentActivity(this);
		SSK.getInstance().initActionBarWithTitle();
		SSK.getInstance().setActionBarWithTitle("");
		SSK.getInstance().setActionBarWithTitleButton(false);
		SSK.getInstance().initTabBar(TabBarMain.class, R.id.btnMain01);
		assignViews();
		// reset
		Timeline.getInstance().timelineUser.clear();
		// layout
		txtPostCount.setText("0");
		// The counts read "0" until the profile load returns and updateView writes the real
		// values.
		txtFollowingCount.setText("0");
		txtFollowerCount.setText("0");
		// Only the grid exists on this screen: the tag button is hidden, and none of the three
		// gallery buttons gets a click handler here.
		btnGalleryTag.setVisibility(View.INVISIBLE);
		// The adapter gets the list that was just cleared, so the grid starts empty and shows
		// whatever the list holds at each notifyDataSetChanged.
		galleryGridAdapter = new GalleryGridAdapter(ProfileUserActivity.this, 0, Timeline.getInstance().timelineUser);
		profileGridView.setAdapter(galleryGridAdapter);
		// The flag is set for the profile request and cleared in its callback before the timeline
		// request starts.
		HttpClient.getInstance().isChainLoading = true;
		// Passes the signed-in uid first and the viewed id second; the timeline request is started
		// only from inside this callback.
		User.getInstance().load(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId, new Callback() {
			@Override
			public void doCallback(JSONObject response) {
				updateView();
				// The button becomes visible only after updateView has bound it to the loaded
				// follow state.
				btnFollow.setVisibility(View.VISIBLE);
				HttpClient.getInstance().isChainLoading = false;
				// Takes the uid from the loaded profile, not the captured id, while the swipe
				// handler below uses the shared id.
				Timeline.getInstance().loadUserTimeline(true, User.getInstance().viewUserProfile.uid, new Callback() {
					@Override
					public void doCallback(JSONObject response) {
						// Stops the spinner even though no swipe started this load; when no
						// refresh is showing, the call changes nothing.
						pullToRefreshLayout.setRefreshing(false);
						galleryGridAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		pullToRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe reloads this screen's user.
				Timeline.getInstance().loadUserTimeline(true, Timeline.getInstance().currentViewId, new Callback() {
					@Override
					public void doCallback(JSONObject response) {
						pullToRefreshLayout.setRefreshing(false);
						galleryGridAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Runs after the first profile load and again at the end of each follow or unfollow chain,
	 * replacing the button's previous click listener each time.
	 */
	private void updateView() {
		ImageLoader.getInstance().displayImage(User.getInstance().viewUserProfile.profile, imgProfile, SSK.getInstance().displayImageOptions);
		SSK.getInstance().setActionBarWithTitle(User.getInstance().viewUserProfile.name);
		// profile
		txtPostCount.setText(User.getInstance().viewUserProfile.post);
		txtFollowingCount.setText(User.getInstance().viewUserProfile.following);
		txtFollowerCount.setText(User.getInstance().viewUserProfile.follower);
		// A follow value of exactly 1 binds the button to unfollow; any other value, 0 included,
		// binds it to follow.
		if (User.getInstance().viewUserProfile.follow == 1) {
			btnFollow.setImageResource(R.drawable.btn_profile_unfollow_normal);
			btnFollow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chain runs in order: unfollow, reload this profile, reload the signed-in
					// user's following list, reload the feed, then updateView. The flag is cleared
					// just before the feed request, the last of the four.
					HttpClient.getInstance().isChainLoading = true;
					User.getInstance().unfollow(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId,new Callback() {
						@Override
						public void doCallback(JSONObject response) {
							// The toast goes to SSK's current activity, which is another screen if
							// the user has left this one before the response arrives.
							SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Unfollowed");
							// Reloads the profile so that the closing updateView reads the new
							// follow value and counts.
							User.getInstance().load(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId,new Callback() {
								@Override
								public void doCallback(JSONObject response) {
									User.getInstance().getFollowing(User.getInstance().userProfile.uid, new Callback() {
										@Override
										public void doCallback(JSONObject response) {
											HttpClient.getInstance().isChainLoading = false;
											// Only this final callback redraws the screen; the
											// feed reload itself concerns the signed-in user.
											Timeline.getInstance().loadFeedTimeline(true, User.getInstance().userProfile.uid, new Callback() {
												@Override
												public void doCallback(JSONObject response) {
													updateView();
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
		}
		else {
			btnFollow.setImageResource(R.drawable.btn_profile_follow_normal);
			// Same chain as the unfollow branch, but it starts with follow and shows a "Followed"
			// toast; the order and the flag handling match.
			btnFollow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HttpClient.getInstance().isChainLoading = true;
					User.getInstance().follow(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId,new Callback() {
						@Override
						public void doCallback(JSONObject response) {
							SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Followed");
							User.getInstance().load(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId,new Callback() {
								@Override
								public void doCallback(JSONObject response) {
									User.getInstance().getFollowing(User.getInstance().userProfile.uid, new Callback() {
										@Override
										public void doCallback(JSONObject response) {
											HttpClient.getInstance().isChainLoading = false;
											Timeline.getInstance().loadFeedTimeline(true, User.getInstance().userProfile.uid, new Callback() {
												@Override
												public void doCallback(JSONObject response) {
													updateView();
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
		}
	}
}
