/*
 * Lets the user edit display name, email and profile picture, or log out. A new picture takes two
 * results: request 900 returns the picked image, which is loaded into SSK.currentBitmap before
 * CropActivity is started with request 902; on 902 the cropped bitmap in SSK.currentCropBitmap is
 * scaled, shown and flagged through isChangePicture. Done sends the name, email and, only if
 * flagged, the picture as JPEG bytes to User.edit, then clears the shared bitmaps and closes when
 * the callback runs.
 */
package com.quarirex.sunsilkdiary.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.custom.CircleImageView;
import com.quarirex.sunsilkdiary.custom.CustomEditText;
import com.quarirex.sunsilkdiary.custom.CustomTextView;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ProfileEditActivity extends ActionBarActivity {	
	private LinearLayout    profileContainer;
	private CircleImageView imgProfile;
	private CustomTextView  btnEditProfilePicture;
	private CustomEditText  txtDisplayName;
	private CustomEditText  txtEmail;
	private CustomTextView  btnChangePassword;
	private CustomTextView  btnForgotPassword;
	private CustomTextView  btnLogout;
	private CustomTextView  btnCancel;
	private CustomTextView  btnDone;
	
	private void assignViews(){
		profileContainer       = (LinearLayout   )findViewById(R.id.profileContainer      );
		imgProfile             = (CircleImageView)findViewById(R.id.imgProfile            );
		btnEditProfilePicture  = (CustomTextView )findViewById(R.id.btnEditProfilePicture );
		txtDisplayName         = (CustomEditText )findViewById(R.id.txtDisplayName        );
		txtEmail               = (CustomEditText )findViewById(R.id.txtEmail              );
		btnChangePassword      = (CustomTextView )findViewById(R.id.btnChangePassword     );
		btnForgotPassword      = (CustomTextView )findViewById(R.id.btnForgotPassword     );
		btnLogout              = (CustomTextView )findViewById(R.id.btnLogout             );
		btnCancel              = (CustomTextView )findViewById(R.id.btnCancel             );
		btnDone                = (CustomTextView )findViewById(R.id.btnDone               );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SSK.getInstance().setCurrentActivity(this);
	}
	
	/**
	 * Set only when a crop result arrives; it decides whether Done uploads SSK.currentCropBitmap
	 * or passes null for the image.
	 */
	private boolean isChangePicture = false;
	
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode,
	            Intent data) {
	        // Cancelled or failed results fall through untouched, so a dismissed picker or crop
	        // leaves the current picture and flag as they were.
	        if (resultCode == RESULT_OK) {
	            switch (requestCode) {
	                case 900:

	                    // Request 900 is the picker from btnEditProfilePicture; its result Intent
	                    // carries the chosen image's Uri.
	                    Uri selectedImage = data.getData();
	                    try {
	                        SSK.getInstance().currentBitmap = SSK.getInstance().getBitmapFromUri(selectedImage);
	                        Intent cropIntent = new Intent(ProfileEditActivity.this, CropActivity.class);
	                        // The crop screen receives nothing in its Intent; the bitmap reaches
	                        // it through SSK.currentBitmap set on the line above. If reading the
	                        // Uri throws, the trace is printed and no crop starts.
	                        startActivityForResult(cropIntent, 902);
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }

	                    break;
	                case 902:
	                	// The result Intent is not read here; the cropped image is taken from
	                	// SSK.currentCropBitmap.
	                	isChangePicture = true;
	                	// Scaled to 300 by 300 before display and before any upload, so the JPEG
	                	// sent on Done has that size.
	                	SSK.getInstance().currentCropBitmap = SSK.getInstance().scaleToFill(SSK.getInstance().currentCropBitmap, 300, 300);
	                	imgProfile.setImageBitmap( SSK.getInstance().currentCropBitmap );
	                    break;

	            }
	        }
	    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_edit);
	
		SSK.getInstance().setCurrentActivity(this);
		SSK.getInstance().initActionBarWithTitle();
		SSK.getInstance().setActionBarWithTitle("EDIT PROFILE");
		SSK.getInstance().setActionBarWithTitleButton(false);
		
		assignViews();
		
		// Fields start from the cached profile, so Done with no edits sends the same name and
		// email back.
		ImageLoader.getInstance().displayImage(User.getInstance().userProfile.profile, imgProfile, SSK.getInstance().displayImageOptions);
		txtDisplayName.setText(User.getInstance().userProfile.name);
		txtEmail.setText(User.getInstance().userProfile.email);
		
		btnEditProfilePicture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks for any image type; wrapping it in a chooser with request 900 routes the
				// pick to onActivityResult.
				Intent intent = new Intent();
	            intent.setType("image/*");
	            intent.setAction(Intent.ACTION_GET_CONTENT);
	            intent.putExtra("state", "choose");
	            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 900);	
			}
		});
		
		imgProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the photo behaves exactly like tapping the edit-picture text.
				btnEditProfilePicture.performClick();
			}
		});
		
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// uid and name are blanked on the shared profile before logout, then the splash
				// screen is opened and this screen closed.
				User.getInstance().userProfile.uid = "";
				User.getInstance().userProfile.name = "";
				User.getInstance().logout();
				
				SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), SplashActivity.class,true);
				
				ProfileEditActivity.this.finish();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without saving; a cropped bitmap stays in SSK until a later Done clears
				// it.
				ProfileEditActivity.this.finish();
			}
		});
		
		
		btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stays null when no new picture was cropped, so User.edit gets no image bytes in
				// that case.
				ByteArrayInputStream bs=null;
				if(isChangePicture){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        	
		        	// Quality 100 keeps the JPEG at maximum quality; the bytes are wrapped in a
		        	// stream for User.edit.
		        	SSK.getInstance().currentCropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] bitmapdata = bos.toByteArray();
					
					bs = new ByteArrayInputStream(bitmapdata);
				}
				
				// The screen stays open until the callback; the fields shown there come from the
				// profile as User.edit has left it.
				User.getInstance().edit( User.getInstance().userProfile.uid , 
						txtDisplayName.getText().toString() , 
						txtEmail.getText().toString() , 
						null , 
						bs , 
						new SSK.Callback(){
							@Override
							public void doCallback(JSONObject result) {
								ImageLoader.getInstance().displayImage(User.getInstance().userProfile.profile, imgProfile, SSK.getInstance().displayImageOptions);
								txtDisplayName.setText(User.getInstance().userProfile.name);
								txtEmail.setText(User.getInstance().userProfile.email);
								// Both shared bitmaps and the flag are reset so a later edit
								// session starts without a pending picture.
								SSK.getInstance().currentBitmap = null;
								SSK.getInstance().currentCropBitmap = null;
								isChangePicture = false;
								
								SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), "Update Profile Complete");
								
								ProfileEditActivity.this.finish();
							}
				});
			}
		});
	}
}
