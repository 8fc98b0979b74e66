/*
 * Hosts the photo-and-sticker editor screen. It builds a PhotoView and a StickerView, hands both
 * to the shared SSK singleton, and fills the frame, tool and tab slots with fragments on first
 * creation. Picking a library image (request 900) or a camera shot (901) loads the bitmap into
 * SSK.currentBitmap, rotates it upright and opens CropActivity with SSK.currentFrameId as the
 * request code. That crop result comes back through onActivityResult, where the request code
 * chooses which frame fragment class the fragment in R.id.fragmentFrame is cast to before the
 * result is forwarded to it. The share button snapshots the composed container and starts
 * ShareActivity, and a successful share (999) replaces this screen with the feed.
 */
package com.quarirex.sunsilkdiary.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.callback.OnBackPressed;
import com.quarirex.sunsilkdiary.custom.PhotoView;
import com.quarirex.sunsilkdiary.custom.StickerView;
import com.quarirex.sunsilkdiary.fragment.ApplyFrame;
import com.quarirex.sunsilkdiary.fragment.TabBarCreate;
import com.quarirex.sunsilkdiary.frame.Frame0;
import com.quarirex.sunsilkdiary.frame.Frame1;
import com.quarirex.sunsilkdiary.frame.Frame10;
import com.quarirex.sunsilkdiary.frame.Frame11;
import com.quarirex.sunsilkdiary.frame.Frame12;
import com.quarirex.sunsilkdiary.frame.Frame13;
import com.quarirex.sunsilkdiary.frame.Frame14;
import com.quarirex.sunsilkdiary.frame.Frame15;
import com.quarirex.sunsilkdiary.frame.Frame2;
import com.quarirex.sunsilkdiary.frame.Frame3;
import com.quarirex.sunsilkdiary.frame.Frame4;
import com.quarirex.sunsilkdiary.frame.Frame5;
import com.quarirex.sunsilkdiary.frame.Frame6;
import com.quarirex.sunsilkdiary.frame.Frame7;
import com.quarirex.sunsilkdiary.frame.Frame8;
import com.quarirex.sunsilkdiary.frame.Frame9;
import com.quarirex.sunsilkdiary.frame.FrameNone;
import com.quarirex.sunsilkdiary.util.SSK;

import java.io.IOException;

public class CreateActivity extends ActionBarActivity {

    private PhotoView photoView;
    private StickerView stickerView;
    private FrameLayout fragmentContainer, fragmentChoose, fragmentSticker, fragmentPhoto;


    /**
     * One-shot back-button handler: onBackPressed runs it at most once and then clears it.
     */
    private OnBackPressed onBackPressed;
    public void setOnBackPressed(OnBackPressed onBackPressed) {
        this.onBackPressed = onBackPressed;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called here, so a back press only resets the shared photo
        // state and runs the registered handler, if any. Because the handler is cleared after one
        // use, a second press without a new registration does nothing beyond the reset.
        SSK.getInstance().resetCreatePhoto();
        if(onBackPressed!=null) {
            onBackPressed.doBackPressed();
            onBackPressed = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this activity as SSK's current activity on every resume, for example after
        // returning from CropActivity or ShareActivity. The share button reads it back through
        // getCurrentActivity when it builds its Intent.
        SSK.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);

        // Registered before the action bar and view setup below, all of which go through the same
        // SSK instance.
        SSK.getInstance().setCurrentActivity(this);

        SSK.getInstance().initActionBar();
        SSK.getInstance().setActionBarButton(R.drawable.action_bar_home, R.drawable.action_bar_share);

        //CREATE FRAGMENT VIEW
        stickerView = new StickerView(this);
        // Both views are created in code and also stored in SSK, so other classes reach the same
        // instances. Each is then attached to its own container below.
        photoView = new PhotoView(this);
        SSK.getInstance().setPhotoView(photoView);
        SSK.getInstance().setStickerView(stickerView);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
        fragmentChoose = (FrameLayout) findViewById(R.id.fragmentChoose);
        fragmentSticker = (FrameLayout) findViewById(R.id.fragmentSticker);
            fragmentSticker.addView(stickerView);
        fragmentPhoto = (FrameLayout) findViewById(R.id.fragmentPhoto);
            fragmentPhoto.addView(photoView);


        // The right action-bar button captures fragmentContainer as a bitmap and scales it to a
        // fixed 640x640 without keeping the aspect ratio or filtering, so a 1080x1200 container is
        // squeezed into a square. The result is stored in SSK before ShareActivity starts with
        // request code 999, which onActivityResult handles.
        SSK.getInstance().setActionBarClickListener(R.id.btnRight, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //CAPTURE TO SHARE
                SSK.getInstance().setCaptureToShare(Bitmap.createScaledBitmap(SSK.getInstance().getBitmapFromView(fragmentContainer), 640, 640, false));

                Intent intent = new Intent(SSK.getInstance().getCurrentActivity(), ShareActivity.class);
                startActivityForResult(intent, 999);
            }
        });

        //START WITH NO FRAME AND THE DEFAULT TABS
        if(savedInstanceState==null) {

            // Fragments are added only on first creation. After a recreation the fragment manager
            // restores them itself, and the restored ones are kept rather than reset to these
            // defaults.
            SSK.getInstance().replaceFragment(R.id.fragmentFrame, FrameNone.newInstance(), "FrameNone", false);
            SSK.getInstance().replaceFragment(R.id.tabTool, ApplyFrame.newInstance(), "TabFrame", false);
            SSK.getInstance().replaceFragment(R.id.tabMenu, TabBarCreate.newInstance(), "TabBarCreate", false);

        }

        //CALCULATE THE BOUND OF STICKER PALLARTE
        ViewTreeObserver vto = fragmentContainer.getViewTreeObserver();
        // The listener is never removed, so it runs on every layout pass. Each time, it refreshes
        // SSK's frame position (screen x and y, written by getLocationOnScreen into a two-element
        // array) and frame size (width, height) to match fragmentContainer.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fragmentContainer.getLocationOnScreen(SSK.getInstance().getFramePosition());

                SSK.getInstance().getFrameSize()[0] = fragmentContainer.getWidth();
                SSK.getInstance().getFrameSize()[1] = fragmentContainer.getHeight();
            }

        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results, including Cancel in CropActivity, skip the whole switch and do
        // nothing.
        if(resultCode==RESULT_OK) {


            getSupportFragmentManager().findFragmentById(R.id.fragmentFrame).getClass();

            // Codes 0 to 26 are the frame ids this activity passed as request codes when it opened
            // CropActivity, and each range is tied to one frame fragment class. The fragment in
            // R.id.fragmentFrame must therefore be that class, or the cast throws
            // ClassCastException. For example, a crop started while SSK.currentFrameId is 3
            // returns here as code 3 and is passed to the Frame1 instance.
            switch (requestCode) {

                case 0:

                    FrameNone f = (FrameNone) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f.onActivityResult(requestCode, resultCode, data);
                    break;

                case 1:

                    Frame0 f0 = (Frame0) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f0.onActivityResult(requestCode, resultCode, data);
                    break;

                case 2: case 3: case 4:

                    Frame1 f1 = (Frame1) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f1.onActivityResult(requestCode, resultCode, data);
                    break;

                case 5: case 6:

                    Frame2 f2 = (Frame2) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f2.onActivityResult(requestCode, resultCode, data);
                    break;

                case 7: case 8:

                    Frame3 f3 = (Frame3) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f3.onActivityResult(requestCode, resultCode, data);
                    break;

                case 9: case 10: case 11:

                    Frame4 f4 = (Frame4) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f4.onActivityResult(requestCode, resultCode, data);
                    break;

                case 12:

                    Frame5 f5 = (Frame5) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f5.onActivityResult(requestCode, resultCode, data);
                    break;

                case 13:

                    Frame6 f6 = (Frame6) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f6.onActivityResult(requestCode, resultCode, data);
                    break;

                case 14:

                    Frame7 f7 = (Frame7) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f7.onActivityResult(requestCode, resultCode, data);
                    break;

                case 15: case 16:

                    Frame8 f8 = (Frame8) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f8.onActivityResult(requestCode, resultCode, data);
                    break;

                case 17: case 18:

                    Frame9 f9 = (Frame9) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f9.onActivityResult(requestCode, resultCode, data);
                    break;

                case 19:

                    Frame10 f10 = (Frame10) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f10.onActivityResult(requestCode, resultCode, data);
                    break;

                case 20: case 21: case 22:

                    Frame11 f11 = (Frame11) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f11.onActivityResult(requestCode, resultCode, data);
                    break;

                case 23:

                    Frame12 f12 = (Frame12) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f12.onActivityResult(requestCode, resultCode, data);
                    break;

                case 24:

                    Frame13 f13 = (Frame13) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f13.onActivityResult(requestCode, resultCode, data);
                    break;

                case 25:

                    Frame14 f14 = (Frame14) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f14.onActivityResult(requestCode, resultCode, data);
                    break;

                case 26:

                    Frame15 f15 = (Frame15) getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                    f15.onActivityResult(requestCode, resultCode, data);
                    break;

                // data must carry the picked image's Uri. With no cursor or no row the image is
                // taken as upright.
                case 900: // Select From Photo Library

                    // IMAGE URI
                    Uri selectedImage = data.getData();

                    try {

                        // The bitmap is decoded before the orientation query, so an IOException
                        // from decoding skips the crop screen entirely.
                        SSK.getInstance().currentBitmap = SSK.getInstance().getBitmapFromUri(selectedImage);

                        // GET BITMAP ORIENTATION
                        String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
                        // Asks the media provider only for the orientation column, which holds a
                        // rotation in degrees.
                        Cursor cursor = getContentResolver().query(selectedImage, orientationColumn, null, null, null);

                        // FIX BITMAP ORIENTATION
                        int orientation = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
                        if (cursor != null) cursor.close();
                        Matrix matrix = new Matrix();

                        // A 90 or 270 degree rotation swaps width and height: a 4000x3000 image
                        // with orientation 90 becomes 3000x4000. createBitmap returns a new
                        // bitmap, which replaces the one in SSK.
                        if(orientation != 0) { // IF THE IMAGE HAVE ORIENTATION CHANGE IT
                            matrix.postRotate(orientation);
                            SSK.getInstance().currentBitmap = Bitmap.createBitmap(SSK.getInstance().currentBitmap , 0, 0, SSK.getInstance().currentBitmap.getWidth(), SSK.getInstance().currentBitmap.getHeight(), matrix, true);
                        }

                        // NAVIGATE TO CROP ACTIVITY
                        Intent intent = new Intent(this, CropActivity.class);
                        // The frame id becomes the request code, so the switch above routes the
                        // crop result back to the matching frame fragment.
                        startActivityForResult(intent, SSK.getInstance().currentFrameId);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    break;

                case 901: // Select From Take Photo

                    // The camera wrote its image to SSK's temp file. Its Uri is decoded for the
                    // pixels and the same file's path is read for Exif, so both must refer to one
                    // file.
                    try {

                        // GET BITMAP FROM URI
                        SSK.getInstance().currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), SSK.getInstance().getTempUri());

                        ExifInterface exif = null;

                        // NORMALIZE BITMAP
                        exif = new ExifInterface(SSK.getInstance().getTempFile().getAbsolutePath());
                        // An image with no Exif orientation tag reads as ORIENTATION_NORMAL.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        Matrix matrix = new Matrix();

                        // Only the three pure rotations are undone. Mirrored or transposed Exif
                        // values match no case and leave the bitmap as decoded.
                        switch (orientation) {

                            case ExifInterface.ORIENTATION_NORMAL:
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                SSK.getInstance().currentBitmap = Bitmap.createBitmap(SSK.getInstance().currentBitmap , 0, 0, SSK.getInstance().currentBitmap.getWidth(), SSK.getInstance().currentBitmap.getHeight(), matrix, true);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                SSK.getInstance().currentBitmap = Bitmap.createBitmap(SSK.getInstance().currentBitmap , 0, 0, SSK.getInstance().currentBitmap.getWidth(), SSK.getInstance().currentBitmap.getHeight(), matrix, true);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:

                                matrix.postRotate(270);
                                SSK.getInstance().currentBitmap = Bitmap.createBitmap(SSK.getInstance().currentBitmap , 0, 0, SSK.getInstance().currentBitmap.getWidth(), SSK.getInstance().currentBitmap.getHeight(), matrix, true);
                                break;

                        }

                        // NAVIGATE TO CROP ACTIVITY
                        Intent intent = new Intent(this, CropActivity.class);
                        startActivityForResult(intent, SSK.getInstance().currentFrameId);

                        // Removed only after both the pixels and the Exif tag have been read.
                        // startActivityForResult returns at once, and the crop screen works from
                        // SSK.currentBitmap, so deleting the file here does not affect it. If an
                        // IOException is thrown earlier, this line is skipped and the file stays.
                        SSK.getInstance().removeTempFile();


                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;

                case 999:
                    // A successful share opens the feed and finishes this screen, so back does not
                    // return to the editor.
                    SSK.getInstance().newIntent(SSK.getInstance().getCurrentActivity(), FeedActivity.class);
                    finish();
                    break;


                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }


        }
    }





}
