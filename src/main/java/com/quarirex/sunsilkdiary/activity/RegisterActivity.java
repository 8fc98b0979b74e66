/*
 * Runs the sign-up screen, which collects an email, password, confirmation and display name and
 * registers the account either as a plain email account or linked to Facebook. The Facebook button
 * opens a session, records which permission sets it holds and asks for read and then publish
 * permission when they are missing. It fetches the Facebook profile to prefill the email and name
 * fields only on a pass where read permission is already recorded. Registering calls
 * User.register, reloads the profile and moves to FeedActivity, while both back paths return to
 * LoginActivity.
 */
package com.quarirex.sunsilkdiary.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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

public class RegisterActivity extends ActionBarActivity {

	private TextView textView;
	private EditText txtUsername,txtPassword,txtConfirmPassword,txtDisplayName;
	private ImageButton btnReset,btnRegister,btnConnectFacebook;
	private ImageView txtConnectFacebookTitle;
	/**
	 * Set to true only once a Facebook profile fetch returns a user, and it makes the register
	 * button send the "fb" task with the Facebook id and token; nothing in this class sets it back
	 * to false.
	 */
	private boolean isConnectFacebook = false;
	
	/**
	 * Must run after setContentView, since the lookups search the inflated layout.
	 */
	private void assignViews() {
		textView = (TextView)findViewById(R.id.textView);
		txtUsername = (EditText)findViewById(R.id.txtUsername);
		txtPassword = (EditText)findViewById(R.id.txtPassword);
		txtConfirmPassword = (EditText)findViewById(R.id.txtConfirmPassword);
		txtDisplayName = (EditText)findViewById(R.id.txtDisplayName);
		btnReset = (ImageButton)findViewById(R.id.btnReset);
		btnRegister = (ImageButton)findViewById(R.id.btnRegister);		
		btnConnectFacebook = (ImageButton)findViewById(R.id.btnConnectFacebook);
		txtConnectFacebookTitle = (ImageView)findViewById(R.id.txtConnectFacebookTitle);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the Facebook login and permission dialogs started from this
		// screen reach the status callbacks registered below.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Opens the login screen and then finishes this one, so going back never returns to the
		// registration form.
		SSK.getInstance().newIntent(this,LoginActivity.class);
		finish();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers on each resume because the Facebook and register callbacks below read
		// getCurrentActivity for dialogs and navigation.
		SSK.getInstance().setCurrentActivity(this);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_register);
		
		// Registered before any button is wired, so callbacks that read the current activity find
		// this screen.
		SSK.getInstance().setCurrentActivity(this);
		SSK.getInstance().initActionBar();
		SSK.getInstance().setActionBarButton(R.drawable.action_bar_back, 0);
		SSK.getInstance().setActionBarBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SSK.getInstance().newIntent(RegisterActivity.this,LoginActivity.class);
				finish();
			}
		});
		
		assignViews();
		
		// user register
		//---------------------------------------------------------------------
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // validate stops at the first bad field, so nothing is sent unless all four
				 // checks pass.
				 if (validate(txtUsername, txtPassword, txtConfirmPassword, txtDisplayName)) {
					 String task;
					 String email;
					 String pass;
					 String name;
					 String fbid;
					 String dvtype = "android";
					 String dvversion = Build.VERSION.RELEASE;
					 String dvtoken = SSK.getInstance().deviceToken;
					 String tidfb;
					 String tidtw;
					 String tidtwsc;
					 try {
						 SSK.getInstance().getCurrentActivity().getPackageManager().getPackageInfo(SSK.getInstance().getCurrentActivity().getPackageName(), 0);
					 }
					 catch(PackageManager.NameNotFoundException e) {}
					
					// The Facebook case adds the stored fbid and the active session's access
					// token; the email case sends them as empty strings.
					if (isConnectFacebook) {
						task = "fb";
						email = txtUsername.getText().toString();
						pass = txtPassword.getText().toString();
						name = txtDisplayName.getText().toString();	
						fbid = User.getInstance().fbid;
						tidfb = Session.getActiveSession().getAccessToken();
						tidtw = "";
						tidtwsc = "";
					} else {
						task = "email";
						email = txtUsername.getText().toString();
						pass = txtPassword.getText().toString();
						name = txtDisplayName.getText().toString();	
						fbid = "";
						tidfb = "";
						tidtw = "";
						tidtwsc = ""; 
					}
					if (!email.isEmpty() && !pass.isEmpty() && !name.isEmpty()) {
						// Held true for the register request and cleared first thing in its
						// callback, before the profile load begins.
						HttpClient.getInstance().isChainLoading = true;
						// The argument order is not the declaration order above: dvtoken comes
						// before dvversion, and the Facebook token comes last, after the two
						// Twitter values.
						User.getInstance().register(task, email, pass, name, fbid, dvtype, dvtoken, dvversion, tidtw, tidtwsc, tidfb, new SSK.Callback() {
							@Override 
						    public void doCallback(JSONObject response) {
								HttpClient.getInstance().isChainLoading = false;
								
								// reload the user profile after registering
								User.getInstance().load(User.getInstance().userProfile.uid, new SSK.Callback() {
									@Override 
								    public void doCallback(JSONObject response) {	
										// This screen is finished first, but getCurrentActivity
										// still returns it until another activity resumes, so it
										// is the origin of the feed intent.
										finish();
										SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(),FeedActivity.class);
								    }
								});										
						    }
						});
					 }
				 }
			}
 		});
		//---------------------------------------------------------------------
		
		// reset input fields
		//---------------------------------------------------------------------
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the text fields are cleared; isConnectFacebook and the stored fbid keep
				// their values.
				txtUsername.setText("");
				txtPassword.setText("");
				txtConfirmPassword.setText("");
				txtDisplayName.setText("");
				txtUsername.requestFocus();
			}
 		});		
		//---------------------------------------------------------------------
		
		// connect with facebook
		//---------------------------------------------------------------------			
		btnConnectFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true allows the login UI, so a user without a session sees the Facebook
				// login before this callback runs.
				Session.openActiveSession(RegisterActivity.this,true,new Session.StatusCallback() {
					@Override
					public void call(final Session session, SessionState state, Exception exception) {
				    	// Returns with no change when the session is not open or the user
				    	// cancelled, so no flags are set in those cases.
				    	if ( !(session.isOpened()) || (exception!=null && exception.getClass().equals(FacebookOperationCanceledException.class)) ) {
				    		return;
				    	}

				    	User.getInstance().isAllowApplication = true;
			    		// These flags are only ever set to true here, never cleared, so
			    		// permissions found once stay recorded on the User singleton.
			    		if (SSK.getInstance().isSubsetOf(SSK.getInstance().fbReadPermissions, session.getPermissions())) {
			    			User.getInstance().isReadPermission = true;
			    		}
				    	if (SSK.getInstance().isSubsetOf(SSK.getInstance().fbPublishPermissions, session.getPermissions())) {
			    			User.getInstance().isPublishPermission = true;
						}

                        // With read permission missing, it is requested first; the publish request
                        // is made only after the read request comes back open and not cancelled.
                        if (!(User.getInstance().isReadPermission)) {
							Session.NewPermissionsRequest newReadPermission = new Session.NewPermissionsRequest(SSK.getInstance().getCurrentActivity(), SSK.getInstance().fbReadPermissions);
							session.requestNewReadPermissions(newReadPermission.setCallback(new Session.StatusCallback() {
								@Override
								public void call(Session session, SessionState state, Exception exception) {
									if ( session.isOpened() && !(exception!=null && exception.getClass().equals(FacebookOperationCanceledException.class)) ) {
										User.getInstance().isReadPermission = true;
							    		if (!(User.getInstance().isPublishPermission)) {
							    			Session.NewPermissionsRequest newPublishPermission = new Session.NewPermissionsRequest(SSK.getInstance().getCurrentActivity(), SSK.getInstance().fbPublishPermissions);
							    			session.requestNewPublishPermissions(newPublishPermission.setCallback(new Session.StatusCallback() {
												@Override
												public void call(Session session, SessionState state, Exception exception) {
													if ( session.isOpened() && !(exception!=null && exception.getClass().equals(FacebookOperationCanceledException.class)) ) {
														User.getInstance().isPublishPermission = true;
													}
												}
											}));
										}
									}
								}
							}));
						} else {
							// The dialog cannot be cancelled and is dismissed in the completion
							// handler whether or not a user came back.
							SSK.getInstance().progressDialog.setMessage("Please wait ...");
							SSK.getInstance().progressDialog.setCancelable(false);
							SSK.getInstance().progressDialog.show();

							Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
							    @Override
							    public void onCompleted(GraphUser user, Response response) {
									SSK.getInstance().progressDialog.dismiss();
									if (user == null) {
										return;
									}
									isConnectFacebook = true;

									User.getInstance().fbid = user.getId();
									// A missing email property becomes an empty string, leaving
									// the username field blank, so validate will stop on it.
									Object emailProperty = user.getProperty("email");
									User.getInstance().userProfile.email = emailProperty != null ? emailProperty.toString() : "";
									// Only the first name is copied into the display name field.
									User.getInstance().userProfile.name = user.getFirstName();
									txtUsername.setText(User.getInstance().userProfile.email);
									txtDisplayName.setText(User.getInstance().userProfile.name);
							    }
							});
						}
				    }
				});
			}
 		});		
		//---------------------------------------------------------------------		
	}  
    
    /**
     * Checks username, password, confirmation, the password match and display name in that order,
     * focusing and marking the first failing field. Each field that passes has its error cleared,
     * but fields after a failure keep any old error. Example: "a", "x", "y", "Ann" passes the
     * blank checks and fails at the match with the error on the confirmation field.
     */
    private boolean validate(EditText username,EditText password,EditText confirmPassword,EditText displayName) {
    	if (username.getText().toString().isEmpty()) {
    		username.requestFocus();
    		username.setError("Cannot be blank");
    		return false;
    	} else {
    		username.setError(null);
    	}
    	
    	if (password.getText().toString().isEmpty()) {
    		password.requestFocus();
    		password.setError("Cannot be blank");
    		return false;
    	} else {
    		password.setError(null);
    	}
    	
    	if (confirmPassword.getText().toString().isEmpty()) {
    		confirmPassword.requestFocus();
    		confirmPassword.setError("Cannot be blank");
    		return false;
    	} else {
    		confirmPassword.setError(null);
    	}
    	
    	// Reached only when both passwords are non-empty, and the comparison is exact and
    	// case-sensitive.
    	if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
    		confirmPassword.requestFocus();
    		confirmPassword.setError("Password & Confirm Password not match");
    		return false;
    	} else {
    		confirmPassword.setError(null);
    	}
    	
    	if (displayName.getText().toString().isEmpty()) {
    		displayName.requestFocus();
    		displayName.setError("Cannot be blank");
    		return false;
    	} else {
    		displayName.setError(null);
    	}
    	
    	return true;
    }
}
