/*
 * Signs the user in, either with an email and password or through a Facebook session, then loads
 * the profile and moves to FeedActivity. Both paths call User.login, clear HttpClient's
 * isChainLoading in its callback, then call User.load with userProfile.uid, and in that callback
 * finish this screen and open the feed. The Facebook path first makes sure the session holds the
 * read permission, asking for it and then for publish permission when either is missing, and logs
 * in only once read permission is held.
 */
package com.quarirex.sunsilkdiary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {

	// ---------------------[ WIDGETS ]---------------------
	
	private TextView    textView;
	private EditText    txtUsername;
	private EditText    txtPassword;
	private ImageButton btnLogin;
	private ImageButton btnReset;
	private TextView    btnForgot;
	private ImageButton btnConnectFacebook;
	private ImageButton btnRegister;
	private ImageView   txtConnectFacebookTitle;
	private ImageView   txtRegisterTitle;
	
	// ---------------------[ FUNCTIONS ]---------------------
	
	private void assignViews() {
		
	    // Assign views
		textView                 = (TextView)this.findViewById(R.id.textView);
        txtUsername              = (EditText)this.findViewById(R.id.txtUsername);
        txtPassword              = (EditText)this.findViewById(R.id.txtPassword);
        btnLogin                 = (ImageButton)this.findViewById(R.id.btnLogin);
        btnReset                 = (ImageButton)this.findViewById(R.id.btnReset);
        btnForgot                = (TextView)this.findViewById(R.id.btnForgot);
        btnConnectFacebook       = (ImageButton)this.findViewById(R.id.btnConnectFacebook);
        btnRegister              = (ImageButton)this.findViewById(R.id.btnRegister);
        txtConnectFacebookTitle  = (ImageView)this.findViewById(R.id.txtConnectFacebookTitle);
        txtRegisterTitle         = (ImageView)this.findViewById(R.id.txtRegisterTitle);
		
	}
	
	// ---------------------[ EVENT METHODS ]---------------------
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set current activity
		SSK.getInstance().setCurrentActivity(this);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook SDK's login and permission dialogs return through here; the active session
		// relies on this call to receive their results.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		
		// Set current activity
		SSK.getInstance().setCurrentActivity(this);
		
		// Init action bar
		SSK.getInstance().initActionBar();
		SSK.getInstance().setActionBarButton(0, 0);
		
		// Assign views
		this.assignViews();
		
		// Assign event listeners
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Validate user input
				if (!validate(txtUsername, txtPassword)) return;
				
				// Mark chained loading
				HttpClient.getInstance().isChainLoading = true;
				
				// Connect to web service
				User.getInstance().login("email", txtUsername.getText().toString(), txtPassword.getText().toString(), "", "", "", new SSK.Callback() {
					@Override
					public void doCallback(JSONObject json) {
						HttpClient.getInstance().isChainLoading = false;
						// userProfile.uid is read inside the login callback, so the login has
						// already answered before the profile load starts.
						User.getInstance().load(User.getInstance().userProfile.uid, new SSK.Callback() {
							@Override
							public void doCallback(JSONObject json) {
								finish();
								SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedActivity.class);
							}
						});
					}
				});
				
			}
		});
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Reset textboxes
				txtUsername.setText("");
				txtPassword.setText("");
				txtUsername.requestFocus();
				
			}
		});
		btnConnectFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Start new Facebook session
				Session.openActiveSession(LoginActivity.this, true, new Session.StatusCallback() {
					@Override
					public void call(final Session session, SessionState state, Exception exception) {
						
						// Check session status
						if (session.isOpened() && (exception == null || !exception.getClass().equals(FacebookOperationCanceledException.class))) {
							
							// Record status
							User.getInstance().isAllowApplication  = true;
							// These permission flags are only ever set to true in this class; a
							// permission list the session lacks leaves the earlier value as it
							// was.
							if (SSK.getInstance().isSubsetOf(SSK.getInstance().fbReadPermissions, session.getPermissions())) {
								User.getInstance().isReadPermission = true;
							}
							if (SSK.getInstance().isSubsetOf(SSK.getInstance().fbPublishPermissions, session.getPermissions())) {
								User.getInstance().isPublishPermission = true;
							}
							
							// Check Facebook authentication
							if (!User.getInstance().isReadPermission) {
								Session.NewPermissionsRequest newReadPermission = new Session.NewPermissionsRequest(SSK.getInstance().getCurrentActivity(), SSK.getInstance().fbReadPermissions);
								session.requestNewReadPermissions(newReadPermission.setCallback(new Session.StatusCallback() {
									@Override
									public void call(final Session session, SessionState state, Exception exception) {
										
										if (session.isOpened() && (exception == null || !exception.getClass().equals(FacebookOperationCanceledException.class))) {
											
											// Verified read permission
											User.getInstance().isReadPermission = true;
											// Publish permission is requested only after read
											// permission has been granted, so the two requests
											// never run at once.
											if (!User.getInstance().isPublishPermission) {
												Session.NewPermissionsRequest newPublishPermission = new Session.NewPermissionsRequest(SSK.getInstance().getCurrentActivity(), SSK.getInstance().fbPublishPermissions);
												session.requestNewPublishPermissions(newPublishPermission.setCallback(new Session.StatusCallback() {
													@Override
													public void call(final Session session, SessionState state, Exception exception) {
														if (session.isOpened() && (exception == null || !exception.getClass().equals(FacebookOperationCanceledException.class))) {
															
															// Verified publish permission
															User.getInstance().isPublishPermission = true;
															
														}
													}
												}));
											}
											
										}
										
									}
								}));
							}
							else {
								// Logs in once: later state changes of the session (such as the
								// publish permission granted) do not start it again.
								session.removeCallback(this);
								
								// Retrieve user information
								Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
									// Login type "fb" sends the Graph email (none when the user
									// does not share it), the Facebook user id in the password
									// slot, and the session access token.
									@Override
								    public void onCompleted(GraphUser user, Response response) {
										// With no user (the request failed) there is nothing to
										// log in with.
										if (user == null) {
											return;
										}
										
										// Mark chained loading
										HttpClient.getInstance().isChainLoading = true;
										
										// Connect to web service
										User.getInstance().login("fb", (String) user.getProperty("email"), user.getId(), "", "", session.getAccessToken(), new SSK.Callback() {
											@Override
											public void doCallback(JSONObject json) {
												// Same order as the email login: clear the flag,
												// load the profile for the uid now in userProfile,
												// then replace this screen with the feed.
												HttpClient.getInstance().isChainLoading = false;
												User.getInstance().load(User.getInstance().userProfile.uid, new SSK.Callback() {
													@Override
													public void doCallback(JSONObject json) {
														finish();
														// newIntent starts FeedActivity from whatever
														// activity SSK holds as current at this moment.
														SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedActivity.class);
													}
												});
											}
										});
										
									}
								});
							}
							
						}
						
					}
				});
				
			}
		});
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Switch to other activity
				SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), RegisterActivity.class);
				
			}
		});
		
    }
	
	// ---------------------[ SUPPORT METHODS ]---------------------
	
	private boolean validate(EditText editText1, EditText editText2) {
    	
    	// Returns true only when both fields are non-empty. The first field is checked first; when
    	// it is blank it gets the focus and the error, and the second field is not looked at.
    	// Otherwise its old error is cleared and the second field gets the same check. For
    	// example, the username "ann" with an empty password clears the username error, flags the
    	// password and returns false. Spaces count as filled, because the text is not trimmed.
    	boolean result = false;
    	
    	// Check required fields
    	if (editText1.getText().toString().isEmpty()) {
    		editText1.requestFocus();
    		editText1.setError("Cannot be blank");
    	}
    	else {
    		editText1.setError(null);
    		if (editText2.getText().toString().isEmpty()) {
    			editText2.requestFocus();
    			editText2.setError("Cannot be blank");
        	}
        	else {
        		editText2.setError(null);
        		result = true;
        	}
    	}
    	
    	return result;
    }
	
}
