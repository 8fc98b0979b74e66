/*
 * Shows the signed-in user's profile: photo, name, post, follower and following counts, and a
 * switchable gallery below. onCreate first fills the header from the cached User profile, then
 * calls User.load and, in its callback, rewrites the counts and only then puts the grid gallery
 * into galleryContainer. The three gallery buttons swap fragments in that same container, and
 * setActive keeps the selected state on exactly one of them. Follower, following and edit screens
 * are opened through SSK, and onResume re-registers this activity and redraws the photo and title
 * when the user comes back.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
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

import org.json.JSONObject;

public class ProfileActivity extends ActionBarActivity {
	/**
	 * Found in assignViews from the tabMenu fragment rather than by view id; onResume uses it, so
	 * assignViews must have run before the first onResume.
	 */
	private TabBarMain tabBarMain;
	
	private RelativeLayout  topContainer;
	private LinearLayout    profileContainer;
	private CircleImageView imgProfile;
	private RelativeLayout  postContainer;
	private CustomTextView  txtPostCount;
	private RelativeLayout  followerContainer;
	private CustomTextView  txtFollowerCount;
	private RelativeLayout  followingContainer;
	private CustomTextView  txtFollowingCount;
				  
	private ImageButton       btnProfileEdit;
	private ImageButton       btnGalleryGrid;
	private ImageButton       btnGalleryRow;
	private ImageButton       btnGalleryTag;
	private FrameLayout       galleryContainer;
	
	/**
	 * Must run after setContentView, because findViewById searches only the inflated layout;
	 * called earlier, every field here would be null.
	 */
	private void assignViews(){
		topContainer        = (RelativeLayout   )findViewById(R.id.topContainer       );
		profileContainer    = (LinearLayout     )findViewById(R.id.profileContainer   );
		imgProfile          = (CircleImageView  )findViewById(R.id.imgProfile         );		
		postContainer       = (RelativeLayout   )findViewById(R.id.postContainer      );		
		txtPostCount        = (CustomTextView   )findViewById(R.id.txtPostCount       );		
		followerContainer   = (RelativeLayout   )findViewById(R.id.followerContainer  );		
		txtFollowerCount    = (CustomTextView   )findViewById(R.id.txtFollowerCount   );		
		followingContainer  = (RelativeLayout   )findViewById(R.id.followingContainer );		
		txtFollowingCount   = (CustomTextView   )findViewById(R.id.txtFollowingCount  );		
		btnProfileEdit      = (ImageButton      )findViewById(R.id.btnProfileEdit     );	
		btnGalleryGrid      = (ImageButton      )findViewById(R.id.btnGalleryGrid     );
		btnGalleryRow       = (ImageButton      )findViewById(R.id.btnGalleryRow      );
		btnGalleryTag       = (ImageButton      )findViewById(R.id.btnGalleryTag      );
		galleryContainer    = (FrameLayout      )findViewById(R.id.galleryContainer   );
		
		tabBarMain = (TabBarMain)getSupportFragmentManager().findFragmentById(R.id.tabMenu);
	}
	@Override
    public void onBackPressed() {
    	SSK.getInstance().newIntent(this, FeedActivity.class);
    	finish();
    }
	@Override
	protected void onResume() {
		super.onResume();
		// Resets the Timeline's current view id and name to empty strings whenever the profile
		// comes to the front.
		Timeline.getInstance().currentViewId = "";
		Timeline.getInstance().currentViewName = "";
		
		// A child screen such as the follower list or edit screen registers itself as current, so
		// this activity registers itself again on return; the click listeners below launch from
		// getCurrentActivity and depend on it.
		SSK.getInstance().setCurrentActivity(this);
		tabBarMain.setActive(R.id.btnMain04);
		// Photo and title are redrawn on every resume so changes saved in ProfileEditActivity show
		// on return; the three counts are set only in onCreate and the load callback.
		ImageLoader.getInstance().displayImage(User.getInstance().userProfile.profile, imgProfile, SSK.getInstance().displayImageOptions);
		SSK.getInstance().setActionBarWithTitle(User.getInstance().userProfile.name);
		SSK.getInstance().setActionBarWithTitleButton(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
	
		SSK.getInstance().setCurrentActivity(this);
		SSK.getInstance().initActionBarWithTitle();
		SSK.getInstance().setActionBarWithTitle(User.getInstance().userProfile.name);
		SSK.getInstance().setActionBarWithTitleButton(false);
		SSK.getInstance().initTabBar(TabBarMain.class,R.id.btnMain04);
		
		assignViews();
		
		// First pass uses the cached profile values so the header is filled before the network
		// load finishes.
		ImageLoader.getInstance().displayImage(User.getInstance().userProfile.profile, imgProfile, SSK.getInstance().displayImageOptions);
		txtPostCount.setText(User.getInstance().userProfile.post);
		txtFollowingCount.setText(User.getInstance().userProfile.following);
		txtFollowerCount.setText(User.getInstance().userProfile.follower);
		
		// Both count containers open their list screens from SSK's current activity, which
		// onCreate and onResume set to this activity.
		followerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileFollowerListActivity.class);
			}
		});
		
		followingContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileFollowingListActivity.class);
			}
		});
		setActive(btnGalleryGrid);
		
		HttpClient.getInstance().isChainLoading = true;
		User.getInstance().load(User.getInstance().userProfile.uid, new SSK.Callback() {
			@Override
			public void doCallback(JSONObject result) {
				// The same three fields are written again from the profile User.load has refreshed
				// for the current uid.
				txtPostCount.setText(User.getInstance().userProfile.post);
				txtFollowingCount.setText(User.getInstance().userProfile.following);
				txtFollowerCount.setText(User.getInstance().userProfile.follower);
				
				HttpClient.getInstance().isChainLoading = false;
				// The grid gallery is placed only after the profile load, so galleryContainer
				// stays empty until the callback runs.
				SSK.getInstance().replaceFragment(R.id.galleryContainer,GalleryGrid.newInstance(),"GalleryGrid",false);
			}
		});
		
		
		btnProfileEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), ProfileEditActivity.class);
			}
		});
		
		// Each click builds a new fragment instance and replaces whatever is in galleryContainer,
		// even if the same tab is already shown.
		btnGalleryGrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActive(btnGalleryGrid);
				SSK.getInstance().replaceFragment(R.id.galleryContainer,GalleryGrid.newInstance(),"GalleryGrid",false);
			}
		});
		btnGalleryRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActive(btnGalleryRow);
				SSK.getInstance().replaceFragment(R.id.galleryContainer,GalleryRow.newInstance(),"GalleryRow",false);
			}
		});
		btnGalleryTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActive(btnGalleryTag);
				SSK.getInstance().replaceFragment(R.id.galleryContainer,GalleryMe.newInstance(),"GalleryMe",false);
			}
		});
		
	}

	/**
	 * Clears all three gallery buttons before selecting the one passed, so tapping Row after Grid
	 * leaves only Row selected.
	 */
	private void setActive(ImageButton button){
		btnGalleryGrid.setSelected(false);
		btnGalleryRow.setSelected(false);
		btnGalleryTag.setSelected(false);
		
		button.setSelected(true);
	}
}
