/*
 * Startup screen that decides whether the user goes to the feed or to the login screen. After the
 * Google Play services check, it ensures a GCM registration id and then tries to reopen a cached
 * Facebook session without showing a login dialog. Whether or not a session opens, the same chain
 * follows: load the stored user, call init with the device data and stored tokens, and, on a
 * nonzero status, load the profile and the following list before opening FeedActivity. A zero
 * status reveals the login button instead, which leads to LoginActivity.
 */
package com.quarirex.sunsilkdiary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class SplashActivity extends ActionBarActivity {
	private ImageButton btnLogin;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the active Facebook session, the same routing ShareActivity
        // uses.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		SSK.getInstance().setCurrentActivity(this);
		SSK.getInstance().initActionBar();
		SSK.getInstance().setActionBarButton(0, 0);
		
		// Everything after this runs only when Play services are available; otherwise neither the
		// session check nor the login button is set up.
		if (SSK.getInstance().checkPlayServices()) {
            // Register with GCM unless a registration ID is already stored.
			SSK.getInstance().googleCloudMessaging = GoogleCloudMessaging.getInstance(SSK.getInstance().getCurrentActivity());
			String registrationID = SSK.getInstance().getRegistrationId(SSK.getInstance().getCurrentActivity());
			if (registrationID.isEmpty()) {
				SSK.getInstance().registerGCM();
			} else {
				SSK.getInstance().deviceToken = registrationID;
			}
			
			// Looked up before the session is opened, because both init callbacks show this button
			// when init returns status 0.
			btnLogin = (ImageButton) findViewById(R.id.btnLogin);

			// Open the cached Facebook session, if there is one
			if(Session.openActiveSession(this, false, new Session.StatusCallback() {
				@Override
				public void call(final Session session, SessionState state, Exception exception) {
					// Only the first state reported starts the app; later changes of the session
					// do not run init again.
					session.removeCallback(this);
					// A non-empty cached token replaces the stored Facebook token before init
					// sends it to the server.
					if(session.getAccessToken() != null && !session.getAccessToken().isEmpty()){
						User.getInstance().facebookAuth.accessToken = session.getAccessToken();
					}
					// The stored user must be loaded first, because init reads the saved uid and
					// Twitter tokens from it.
					User.getInstance().loadUser();
					
					HttpClient.getInstance().isChainLoading = true;
					User.getInstance().init(User.getInstance().userProfile.uid, SSK.getInstance().deviceType, SSK.getInstance().deviceVersion, SSK.getInstance().deviceToken, User.getInstance().twitterAuth.accessToken, User.getInstance().twitterAuth.accessTokenSecret, User.getInstance().facebookAuth.accessToken, new SSK.Callback() {
						@Override
						public void doCallback(JSONObject jObject) {
							int status = jObject.optInt("status");
							// Status 0, or a response without a status, means the user must sign
							// in: show the login button and dismiss the progress dialog.
							if(status == 0){
								btnLogin.setVisibility(View.VISIBLE);
								SSK.getInstance().progressDialog.dismiss();
							} else {
								// The profile load, then the following list, then FeedActivity;
								// each step starts from the callback of the one before.
								User.getInstance().load(User.getInstance().userProfile.uid, new SSK.Callback() {
									@Override
									public void doCallback(JSONObject jObject) {
										HttpClient.getInstance().isChainLoading = false;
										User.getInstance().getFollowing(User.getInstance().userProfile.uid, new SSK.Callback() {
											@Override
											public void doCallback(JSONObject jObject) {
												finish();
												SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedActivity.class);
											}
										});
									}
								});
							}
						}
					});
				}
			}) == null){
				// This runs when no cached session opened, and repeats the same init chain without
				// a Facebook token from a session.
				User.getInstance().loadUser();
				
				HttpClient.getInstance().isChainLoading = true;
				User.getInstance().init(User.getInstance().userProfile.uid, SSK.getInstance().deviceType, SSK.getInstance().deviceVersion, SSK.getInstance().deviceToken, User.getInstance().twitterAuth.accessToken, User.getInstance().twitterAuth.accessTokenSecret, User.getInstance().facebookAuth.accessToken, new SSK.Callback() {
					@Override
					public void doCallback(JSONObject jObject) {
						int status = jObject.optInt("status");
						if(status == 0){
							btnLogin.setVisibility(View.VISIBLE);
							SSK.getInstance().progressDialog.dismiss();
						} else {
							User.getInstance().load(User.getInstance().userProfile.uid, new SSK.Callback() {
								@Override
								public void doCallback(JSONObject jObject) {
									HttpClient.getInstance().isChainLoading = false;
									User.getInstance().getFollowing(User.getInstance().userProfile.uid, new SSK.Callback() {
										@Override
										public void doCallback(JSONObject jObject) {
											finish();
											SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedActivity.class);
										}
									});
								}
							});
						}
					}
				});
			}
			
			// Opens LoginActivity and closes the splash screen, so Back does not return to it.
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), LoginActivity.class);
					finish();
				}
			});
		}
	}
}
