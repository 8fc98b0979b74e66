/*
 * Shows another user's profile header, a follow or unfollow button, and a gallery area filled with
 * one fragment chosen by the gallery buttons. onCreate captures Timeline's shared currentViewId.
 * If that id is the signed-in user's own uid, it opens ProfileActivity and closes. Otherwise it
 * loads the profile and, in that callback, fills the header and places the grid fragment.
 * updateView binds the follow button to the loaded state, and each follow or unfollow chain ends
 * by calling updateView again. onResume writes the captured id back and redraws the picture and
 * title, using the user's own profile when the id is empty.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.fragment.TabBarMain;
import com.quarirex.sunsilkdiary.fragment.profile.GalleryGrid;
import com.quarirex.sunsilkdiary.fragment.profile.GalleryMe;
import com.quarirex.sunsilkdiary.fragment.profile.GalleryRow;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;
import com.quarirex.sunsilkdiary.util.SSK.Callback;

import org.json.JSONObject;

public class ProfileViewActivity extends ActionBarActivity {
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
	private FrameLayout galleryContainer;
	private TabBarMain tabBarMain;
	// The id of the user this screen shows
	private String viewId;

	/**
	 * Must run after setContentView; it also finds the tab bar fragment that onResume marks with
	 * btnMain04.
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
		galleryContainer = (FrameLayout) findViewById(R.id.galleryContainer);
		// TabBarMenu
		tabBarMain = (TabBarMain) getSupportFragmentManager().findFragmentById(R.id.tabMenu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes this activity current again, because the follow and unfollow toasts and the
		// ProfileActivity launch use SSK's current activity.
		SSK.getInstance().setCurrentActivity(this);
		// Another profile opened meanwhile changed the shared id; this screen's user is current again.
		Timeline.getInstance().currentViewId = viewId;
		tabBarMain.setActive(R.id.btnMain04);
		// An empty captured id falls back to the signed-in user's own profile data; any other id
		// shows the shared viewUserProfile from the last load.
		if (Timeline.getInstance().currentViewId.isEmpty()) {
			ImageLoader.getInstance().displayImage(User.getInstance().userProfile.profile, imgProfile, SSK.getInstance().displayImageOptions);
			SSK.getInstance().setActionBarWithTitle(User.getInstance().userProfile.name);
			SSK.getInstance().setActionBarWithTitleButton(false);
		} else {
			ImageLoader.getInstance().displayImage(User.getInstance().viewUserProfile.profile, imgProfile, SSK.getInstance().displayImageOptions);
			SSK.getInstance().setActionBarWithTitle(User.getInstance().viewUserProfile.name);
			SSK.getInstance().setActionBarWithTitleButton(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_view);
		SSK.getInstance().setCurrentActivity(this);
		SSK.getInstance().initActionBarWithTitle();
		SSK.getInstance().setActionBarWithTitle("");
		SSK.getInstance().setActionBarWithTitleButton(false);
		// Uses btnMain04, the same tab button that onResume marks on every return.
		SSK.getInstance().initTabBar(TabBarMain.class, R.id.btnMain04);
		assignViews();
		// Captured before the own-profile check, so that onResume can restore it after another
		// profile screen has changed the shared id.
		viewId = Timeline.getInstance().currentViewId;
		// own profile opens ProfileActivity instead
		if (Timeline.getInstance().currentViewId.equals(User.getInstance().userProfile.uid)) {
			// The new screen starts from the activity set as current above; the return then skips
			// every view setup and request below.
			SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileActivity.class);
			finish();
			return;
		}
		// no follow button for user id 1
		if (Timeline.getInstance().currentViewId.equals("1")) {
			btnFollow.setVisibility(View.INVISIBLE);
		}
		// tag gallery only on own profile
		if (!Timeline.getInstance().currentViewId.equals(User.getInstance().userProfile.uid)) {
			// The own-uid case has already returned above, so this test always holds here and the
			// tag button is hidden on every profile this screen keeps open.
			btnGalleryTag.setVisibility(View.INVISIBLE);
		}
		// layout
		setActive(btnGalleryGrid);
		// The grid button is selected before any fragment exists. The flag is set for the profile
		// request and cleared in its callback.
		HttpClient.getInstance().isChainLoading = true;
		// Passes the signed-in uid first and the viewed id second; the grid fragment is placed
		// only after updateView has filled the header.
		User.getInstance().load(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId, new Callback() {
			@Override
			public void doCallback(JSONObject response) {
				updateView();
				HttpClient.getInstance().isChainLoading = false;
				SSK.getInstance().replaceFragment(R.id.galleryContainer, GalleryGrid.newInstance(), "GalleryGrid", false);
			}
		});
		// Each gallery button selects itself and replaces the container's fragment with a new
		// instance, tagged with the fragment's class name.
		btnGalleryGrid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setActive(btnGalleryGrid);
				SSK.getInstance().replaceFragment(R.id.galleryContainer, GalleryGrid.newInstance(), "GalleryGrid", false);
			}
		});
		btnGalleryRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setActive(btnGalleryRow);
				SSK.getInstance().replaceFragment(R.id.galleryContainer, GalleryRow.newInstance(), "GalleryRow", false);
			}
		});
		btnGalleryTag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setActive(btnGalleryTag);
				SSK.getInstance().replaceFragment(R.id.galleryContainer, GalleryMe.newInstance(), "GalleryMe", false);
			}
		});
	}

	/**
	 * Clears the selected state on all three gallery buttons before setting it on the given one,
	 * so exactly one of them is selected at a time.
	 */
	private void setActive(ImageButton imgbtn) {
		btnGalleryGrid.setSelected(false);
		btnGalleryRow.setSelected(false);
		btnGalleryTag.setSelected(false);
		imgbtn.setSelected(true);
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
					// user's following list, reload the feed, then updateView. The flag stays set
					// until just before the feed request.
					HttpClient.getInstance().isChainLoading = true;
					User.getInstance().unfollow(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId, new Callback() {
						@Override
						public void doCallback(JSONObject response) {
							// The toast goes to SSK's current activity, which is another screen if
							// the user has left this one before the response arrives.
							SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Unfollowed");
							// Reloads the profile so that the closing updateView reads the new
							// follow value and follower counts.
							User.getInstance().load(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId, new Callback() {
								@Override
								public void doCallback(JSONObject response) {
									User.getInstance().getFollowing(User.getInstance().userProfile.uid, new Callback() {
										@Override
										public void doCallback(JSONObject response) {
											HttpClient.getInstance().isChainLoading = false;
											// Only this final callback redraws the screen, so the
											// button keeps its old image and listener until all
											// four requests have answered.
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
		} else {
			btnFollow.setImageResource(R.drawable.btn_profile_follow_normal);
			// Same chain as the unfollow branch, but it starts with follow and shows a "Followed"
			// toast; the order and the flag handling match.
			btnFollow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HttpClient.getInstance().isChainLoading = true;
					User.getInstance().follow(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId, new Callback() {
						@Override
						public void doCallback(JSONObject response) {
							SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Followed");
							User.getInstance().load(User.getInstance().userProfile.uid, Timeline.getInstance().currentViewId, new Callback() {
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
