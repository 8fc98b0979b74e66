/*
 * Lets the user caption the composed photo held by SSK and publish it, choosing which services
 * receive it. onCreate wires everything. The caption field completes @-mentions from the user's
 * following list. The Twitter and Facebook rows show either a connect button or a post toggle,
 * depending on the stored connect flags. The action bar's right button sends the photo and the
 * chosen flags to the timeline. Twitter linking spans two launches: the connect button fetches a
 * request token and opens the browser, and a later launch carrying the callback URI exchanges the
 * verifier for an access token.
 */
package com.quarirex.sunsilkdiary.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.MentionAdapter;
import com.quarirex.sunsilkdiary.custom.CustomMultiAutoCompleteEditText;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ShareActivity extends ActionBarActivity {
	/**
	 * View references filled by assignViews; they stay null until onCreate has called
	 * setContentView and then assignViews.
	 */
	private LinearLayout previewContainer;
	private ImageView imgSharePreview;
	private CustomMultiAutoCompleteEditText txtShareCaption;
	private ImageView imageView;
	private LinearLayout serviceContainer;
	private RelativeLayout serviceTwitter;
	private ImageView imgServiceIcon1;
	private ImageView imgServiceName1;
	private TextView btnTwitterAuth;
	private ToggleButton togglePostToTW;
	private RelativeLayout serviceFacebook;
	private ImageView imgServiceIcon2;
	private ImageView imgServiceName2;
	private TextView btnFacebookAuth;
	private ToggleButton togglePostToFB;
	private RelativeLayout serviceInstagram;
	private ImageView imgServiceIcon3;
	private ImageView imgServiceName3;
	private ToggleButton togglePostToIG;
	private ImageView imageView2;
	private LinearLayout sunsilkContainer;
	private RelativeLayout serviceSunsilk;
	private ImageView imgPostToSunsilkIcon;
	private ImageView imgPostToSunsilkName;
	private ToggleButton togglePostToSSK;
	//TWITTER
	private final static String TWITTER_CALLBACK_URL = "mylifemydiary://twitterauth";
	/**
	 * Query parameter holding the verifier that Twitter appends to the callback URI after the user
	 * approves access; onCreate reads it from the launching intent.
	 */
	private final static String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	/**
	 * Static, so the request token and client created by the connect button are shared by every
	 * instance of this activity in the process; the launch carrying the callback URI needs both to
	 * get the access token.
	 */
	private static RequestToken requestToken;
	private static Twitter twitter;
	/**
	 * Written on the worker thread after the verifier exchange, then read on the UI thread when it
	 * is saved to the server and the User manager.
	 */
	private AccessToken accessToken;
	/**
	 * Holds the following list for the @-mention dropdown; onTextChanged filters it with the text
	 * typed after the last @.
	 */
	private MentionAdapter mentionAdapter;
	
	
	/**
	 * Looks up every view of activity_share by id, so it only works after setContentView has set
	 * that layout.
	 */
	private void assignViews(){
		previewContainer = (LinearLayout) findViewById(R.id.previewContainer);
		imgSharePreview = (ImageView) findViewById(R.id.imgSharePreview);
		txtShareCaption = (CustomMultiAutoCompleteEditText) findViewById(R.id.txtShareCaption);
		imageView = (ImageView) findViewById(R.id.imageView);
		serviceContainer = (LinearLayout) findViewById(R.id.serviceContainer);
		serviceTwitter = (RelativeLayout) findViewById(R.id.serviceTwitter);
		imgServiceIcon1 = (ImageView) findViewById(R.id.imgServiceIcon1);
		imgServiceName1 = (ImageView) findViewById(R.id.imgServiceName1);
		btnTwitterAuth = (TextView) findViewById(R.id.btnTwitterAuth);
		togglePostToTW = (ToggleButton) findViewById(R.id.togglePostToTW);
		serviceFacebook = (RelativeLayout) findViewById(R.id.serviceFacebook);
		imgServiceIcon2 = (ImageView) findViewById(R.id.imgServiceIcon2);
		imgServiceName2 = (ImageView) findViewById(R.id.imgServiceName2);
		btnFacebookAuth = (TextView) findViewById(R.id.btnFacebookAuth);
		togglePostToFB = (ToggleButton) findViewById(R.id.togglePostToFB);
		serviceInstagram = (RelativeLayout) findViewById(R.id.serviceInstagram);
		imgServiceIcon3 = (ImageView) findViewById(R.id.imgServiceIcon3);
		imgServiceName3 = (ImageView) findViewById(R.id.imgServiceName3);
		togglePostToIG = (ToggleButton) findViewById(R.id.togglePostToIG);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		sunsilkContainer = (LinearLayout) findViewById(R.id.sunsilkContainer);
		serviceSunsilk = (RelativeLayout) findViewById(R.id.serviceSunsilk);
		imgPostToSunsilkIcon = (ImageView) findViewById(R.id.imgPostToSunsilkIcon);
		imgPostToSunsilkName = (ImageView) findViewById(R.id.imgPostToSunsilkName);
		togglePostToSSK = (ToggleButton) findViewById(R.id.togglePostToSSK);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the Facebook session, when one is active, so the login and
        // permission dialogs started below can finish.
        if (Session.getActiveSession() != null) Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Registers this screen again as SSK's current activity each time it comes to the front,
	    // because other screens such as SplashActivity set it too, and the Facebook permission
	    // requests below read it back through getCurrentActivity.
	    SSK.getInstance().setCurrentActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		SSK.getInstance().setCurrentActivity(this);
		SSK.getInstance().initActionBar();
		SSK.getInstance().setActionBarButton(R.drawable.action_bar_back, R.drawable.action_bar_share);
		// Must follow setContentView; before that, findViewById finds nothing and every field
		// would be null.
		assignViews();
		// Without a captured photo the preview is left empty, and the share button later returns
		// without posting.
		if(SSK.getInstance().getCaptureToShare() != null) imgSharePreview.setImageBitmap(SSK.getInstance().getCaptureToShare());
		
		/* MENTION LISTENER */
		mentionAdapter = new MentionAdapter(this, 0, User.getInstance().followingList);
        // A threshold of 1 opens the dropdown once a single character follows the @, because the
        // tokenizer's token starts just after the @.
        txtShareCaption.setAdapter(mentionAdapter);
        txtShareCaption.setThreshold(1);
        // The tokenizer makes a mention token run from just after the nearest @ before the cursor
        // up to the next space. Without an @, no completion is offered.
        txtShareCaption.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
        	 
            @Override
            public CharSequence terminateToken(CharSequence text) {
                // Appends one space after the chosen name, so typing continues as a new word; when
                // the text is Spanned, its spans are copied onto the new string so styling
                // survives.
                int i = text.length();
 
                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }
 
                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                                Object.class, sp, 0);
                        return sp;
                    } else {
                        return text + " ";
                    }
                }
            }
 
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // Walks back from the cursor to the nearest @. For example, with "hi @jo" and the
                // cursor at 6, i stops at 4 because the character at index 3 is @, so the token is
                // "jo".
                int i = cursor;
                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
 
                // If i reached 0 without finding an @, returning the cursor gives an empty token,
                // so no suggestions appear.
                if (i < 1 || text.charAt(i - 1) != '@') {
                    return cursor;
                }
                return i;
            }
 
            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                // Ends the token at the first space at or after the cursor, or at the end of the
                // text. For "@jo went" with the cursor at 1, it returns 3.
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
        });
        txtShareCaption.addTextChangedListener(new TextWatcher(){
        	@Override 
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	        // Places the suggestion dropdown at the caret's line rather than under the whole
    	        // field, and recomputes the position before each edit as the caret moves between
    	        // lines.
    	        Layout layout = txtShareCaption.getLayout();
    	        int pos = txtShareCaption.getSelectionStart();
    	        int line = layout.getLineForOffset(pos);
    	        int baseline = layout.getLineBaseline(line);
    	        int bottom = txtShareCaption.getHeight();

    	        // The dropdown hangs below the view, so a negative offset pulls it up. For
    	        // example, a baseline of 40 in a field 300 high gives -260, which puts the list
    	        // top 40 pixels below the field's top.
    	        txtShareCaption.setDropDownVerticalOffset(baseline - bottom);
        	}
        	@Override 
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        		// Filters on everything after the last @, spaces included. For example, "hi @jo"
        		// filters by "jo". Text with no @ leaves the current filter unchanged.
        		int position = s.toString().lastIndexOf("@");
        		if(position != -1){
        			String find = s.toString().substring(position,s.toString().length()).replace("@", "");
        			mentionAdapter.getFilter().filter(find);
        		}
        	}
        	@Override 
        	public void afterTextChanged(Editable s) {
        	}
        });
        
        /* TWITTER SHARE LISTENER */
        if(User.getInstance().userProfile.connect_tw == 0){
        	// Not yet linked to Twitter: show the connect button in place of the post toggle.
        	btnTwitterAuth.setVisibility(View.VISIBLE);
        	togglePostToTW.setVisibility(View.GONE);
        	// A launch whose data starts with the callback URI is the browser returning from
        	// Twitter's authorization page, which the connect button below opened.
        	Uri uri = getIntent().getData();
			if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
	            // oAuth verifier
	            final String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
	            // The verifier exchange is a network call, so it runs off the main thread. A
	            // TwitterException is only printed, and the button stays visible.
	            new Thread(new Runnable() {
	            	@Override
	            	public void run() {
	            		try {
	                        // Get the access token
	                        accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
	                        new Thread(new Runnable() {            	
	                        	@Override
	                        	public void run() {
	                        		// Views may only be changed on the UI thread, so the server
	                        		// update and its callback are posted there.
	                        		runOnUiThread(new Runnable() { // run on ui thread
		            	                public void run() {
		            	                	// The Twitter token and secret go in the fifth and
		            	                	// sixth arguments. In the callback, the button is
		            	                	// swapped for the toggle and connect_tw becomes 1, so
		            	                	// later visits take the already-connected branch.
		            	                	User.getInstance().update(User.getInstance().userProfile.uid, null, null, null, accessToken.getToken(), accessToken.getTokenSecret(), null, new SSK.Callback() {
		                    					@Override
		                        				public void doCallback(final JSONObject jObject) {
		                    						btnTwitterAuth.setVisibility(View.GONE);
		                    				        togglePostToTW.setVisibility(View.VISIBLE);
		                    				        // The tokens are also kept in the User manager, and
		                    				        // saveUser stores them; SplashActivity reads them
		                    				        // back through loadUser at the next start.
		                    				        User.getInstance().twitterAuth.accessToken = accessToken.getToken();
		                    				        User.getInstance().twitterAuth.accessTokenSecret = accessToken.getTokenSecret();
		                    				        User.getInstance().userProfile.connect_tw = 1;
		                    				        User.getInstance().saveUser();
		                        				}
		                    				});
		            	                }
		               	        	});	
	                        	}
	                        }).start();
	                    } catch (TwitterException e) {
	                    	e.printStackTrace();
	                    }
	            	}
	            }).start();
		    }

        	// Starts Twitter linking: builds a client, then opens the authorization page in a
        	// browser.
        	btnTwitterAuth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Consumer key and secret come from string resources; the client is stored in
					// the static field, so the callback launch can reuse it.
					ConfigurationBuilder cb = new ConfigurationBuilder();
					cb.setOAuthConsumerKey(getString(R.string.twitter_api_key));
					cb.setOAuthConsumerSecret(getString(R.string.twitter_api_secret));
					Configuration configuration = cb.build();
					TwitterFactory factory = new TwitterFactory(configuration);
					twitter = factory.getInstance();
					
					// Fetching the request token is a network call, so it runs on a new thread. A
					// TwitterException is only printed, and no browser opens.
					new Thread(new Runnable(){
						public void run(){
							try {
								requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
								// The browser returns to TWITTER_CALLBACK_URL, which brings the
								// verifier back into onCreate's callback branch above.
								Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(requestToken.getAuthenticationURL()));
								startActivityForResult(intent,100);
							} catch (TwitterException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			});
        } else {
        	// Already linked: only the post toggle is shown.
        	btnTwitterAuth.setVisibility(View.GONE);
	        togglePostToTW.setVisibility(View.VISIBLE);
        }
		
        /* FACEBOOK SHARE LISTENER */
        if(User.getInstance().userProfile.connect_fb == 0){
        	// Not yet linked to Facebook: show the connect button in place of the post toggle.
        	btnFacebookAuth.setVisibility(View.VISIBLE);
        	togglePostToFB.setVisibility(View.GONE);
        	
        	// Opens or creates the active Facebook session and allows the login dialog. The result
        	// comes back through onActivityResult, which passes it to the session.
        	btnFacebookAuth.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
	                // start Facebook Login
	        		Session.openActiveSession(ShareActivity.this, true, new Session.StatusCallback() {
	                	@Override
	                    public void call(final Session session, SessionState state, Exception exception) {
	                        // If the session is open, make an API call to get user data and define a new callback to handle the response
	                        if (session.isOpened() && (exception == null || !exception.getClass().equals(FacebookOperationCanceledException.class))) {
	                        	// Continues only for an open session that the user did not cancel.
	                        	User.getInstance().isAllowApplication = true;
	                        	// The read and publish flags are set only when every requested
	                        	// permission of that kind is already granted.
	                        	if(SSK.getInstance().isSubsetOf(SSK.getInstance().fbReadPermissions, session.getPermissions())){
                	    			User.getInstance().isReadPermission = true;
                	    		}
                	    		if(SSK.getInstance().isSubsetOf(SSK.getInstance().fbPublishPermissions, session.getPermissions())){
                	    			User.getInstance().isPublishPermission = true;
                	    		}
	                        	
	                        	// When read permission is missing, it is requested first, and
	                        	// publish permission is requested from that callback. The /me
	                        	// lookup that links the account runs only in the else branch, when
	                        	// read permission is already recorded.
	                        	if(!User.getInstance().isReadPermission){
	                            	Session.NewPermissionsRequest newReadPermission = new Session.NewPermissionsRequest(SSK.getInstance().getCurrentActivity(), SSK.getInstance().fbReadPermissions);
	                            	session.requestNewReadPermissions(newReadPermission.setCallback(new Session.StatusCallback() {
	                                    // callback when session changes state
	                                    @Override
	                                    public void call(Session session, SessionState state, Exception exception) {
	                                        if (session.isOpened() && (exception == null || !exception.getClass().equals(FacebookOperationCanceledException.class))) {
	                                            User.getInstance().isReadPermission = true;
	                                            
	                                            // The publish request is skipped if an earlier grant
	                                            // has already set the flag.
	                                            if(!User.getInstance().isPublishPermission){
	                                            	Session.NewPermissionsRequest newPublishPermission = new Session.NewPermissionsRequest(SSK.getInstance().getCurrentActivity(), SSK.getInstance().fbPublishPermissions);
	    	                                    	session.requestNewPublishPermissions(newPublishPermission.setCallback(new Session.StatusCallback() {
	    	                                            // callback when session changes state
	    	                                            @Override
	    	                                            public void call(Session session, SessionState state, Exception exception) {
	    	                                                if (session.isOpened() && (exception == null || !exception.getClass().equals(FacebookOperationCanceledException.class))) {
	    	                                                	User.getInstance().isPublishPermission = true;
	    	                                                }
	    	                                            }
	    	                                        }));
	                                            }
	                                        }
	                                    }
	                                }));
	                        	} else {
		                        	// make request to the /me API
	                        		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
	            	                	// callback after Graph API response with user object
	            	                    @Override
	            	                    public void onCompleted(GraphUser user, Response response) {
	            	                    	// A failed /me lookup returns early, so the account is
	            	                    	// not linked and the connect button stays visible.
	            	                    	if (user == null) {
	            	                    		return;
	            	                    	}
	            	                    	User.getInstance().facebookAuth.fbid = user.getId();
	            	                    	User.getInstance().facebookAuth.accessToken = session.getAccessToken();
	            	                    	// Set before the first of the chained requests and
	            	                    	// cleared in its callback, before upgrade runs.
	            	                    	HttpClient.getInstance().isChainLoading = true;
	            	                    	User.getInstance().update(User.getInstance().userProfile.uid, null, null, null, null, null, User.getInstance().facebookAuth.accessToken, new SSK.Callback() {
	            	                    		@Override
	            	                			public void doCallback(JSONObject jObject) {
	            	                    			HttpClient.getInstance().isChainLoading = false;
	            	                    			// Upgrade runs with the current uid and the Facebook
	            	                    			// id. Only in its callback is uid replaced by that
	            	                    			// id, so the old uid is still the one sent here.
	            	                    			User.getInstance().upgrade(User.getInstance().userProfile.uid, User.getInstance().facebookAuth.fbid, new SSK.Callback() {
	                        	                		@Override
	                        	    	    			public void doCallback(JSONObject jObject) {
	                        	    	    				// From here on, the Facebook id serves as the user's
	                        	    	    				// uid, and saveUser stores it together with
	                        	    	    				// connect_fb = 1.
	                        	    	    				User.getInstance().userProfile.uid = User.getInstance().facebookAuth.fbid;
	                        	    	    				User.getInstance().userProfile.connect_fb = 1;
	                        	    				        User.getInstance().saveUser();
	                        	    				        btnFacebookAuth.setVisibility(View.GONE);
	                        	                        	togglePostToFB.setVisibility(View.VISIBLE);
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
        } else {
        	// Already linked: only the post toggle is shown.
        	btnFacebookAuth.setVisibility(View.GONE);
        	togglePostToFB.setVisibility(View.VISIBLE);
        }
        
        // The right action bar button, given the share drawable in onCreate, publishes the photo.
        SSK.getInstance().setActionBarClickListener(R.id.btnRight, new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		SSK.getInstance().hideSoftKeyboard();
        		// Nothing to post without a composed photo.
        		if(SSK.getInstance().getCaptureToShare() == null) return;
        		
        		// POST SUNSILK FEED
        		ByteArrayOutputStream stream = new ByteArrayOutputStream();  
            	// The bitmap is encoded as PNG, which is lossless, so the quality value of 100 has
            	// no effect. The encoded bytes are then wrapped in an input stream for
            	// Timeline.post.
            	SSK.getInstance().getCaptureToShare().compress(Bitmap.CompressFormat.PNG, 100, stream);  
            	byte[] byteArray = stream.toByteArray();
            	ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray); 
            	
            	// The service choices go to the server as the strings "1" and "0", taken from the
            	// toggles. Toggles for unlinked services are hidden and keep their unchecked
            	// state.
            	String post_twitter = "0";
            	if(togglePostToTW.isChecked()) post_twitter = "1";
            	
        		String post_facebook = "0";
            	if(togglePostToFB.isChecked()) post_facebook = "1";
            	
            	String post_sunsilk = "0";
            	if(togglePostToSSK.isChecked()) post_sunsilk = "1";
            	
        		// The caption is sent as typed, including any @mentions completed by the
        		// tokenizer.
        		Timeline.getInstance().post(User.getInstance().userProfile.uid, txtShareCaption.getText().toString(), inputStream, post_facebook, post_twitter, post_sunsilk, new SSK.Callback() {
                	@Override
        			public void doCallback(JSONObject jObject) {
                		// Instagram sharing and finishing wait for this callback, so they happen
                		// only after the timeline post has answered.
                		SSK.getInstance().resetCreatePhoto();
                		
                		//POST TO INSTAGRAM
                		if(togglePostToIG.isChecked()){
                			// Shares only if the Instagram app is installed, because the intent
                			// below is limited to that package.
                			if(verifyIG()){
                				// If saving the image fails and returns null, the Instagram share
                				// is skipped, but the activity still finishes.
                				File file = SSK.getInstance().saveImageToExternalStorage(SSK.getInstance().getCaptureToShare());
                    			if(file != null){
                    				Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    				shareIntent.setType("image/*");
                    				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    				shareIntent.putExtra(Intent.EXTRA_TITLE,"#sunsilkthailand #mylifemydiary");
                    				// Setting the package sends the intent straight to Instagram,
                    				// without a chooser.
                    				shareIntent.setPackage("com.instagram.android"); 
                    				startActivity(shareIntent);
                    			}
                			}
                		}
                		
                		// Tells the calling screen that the post went through, then closes this
                		// one.
                		setResult(RESULT_OK);
                		finish();
                	}
                });
        		
			}
		});
	}
	
	/**
	 * Returns whether the Instagram package is installed: getApplicationInfo throws
	 * NameNotFoundException when it is not.
	 */
	private boolean verifyIG(){
		boolean app_installed = false;
		try {
		    getPackageManager().getApplicationInfo("com.instagram.android", 0 );
		    app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {

		    app_installed = false;
		}
		return app_installed;
	}
}
