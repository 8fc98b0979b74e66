package com.quarirex.sunsilkdiary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.activity.FeedActivity;
import com.quarirex.sunsilkdiary.custom.PhotoView;
import com.quarirex.sunsilkdiary.custom.StickerView;
import com.quarirex.sunsilkdiary.fragment.TabBarMain;
import com.quarirex.sunsilkdiary.fragment.news.FeedActivityFragment;
import com.quarirex.sunsilkdiary.fragment.news.FeedAllFragment;
import com.quarirex.sunsilkdiary.object.CreateTextObject;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Process-wide helper shared by every screen: the current activity with its dialogs, screen and
 * fragment changes, the custom action bars, the state of the photo being created, bitmap and file
 * helpers, and the device and push registration.
 */
public class SSK {

    /** Project number the push service registers this app under (placeholder value). */
    private static final String SENDER_ID = "000000000000";
    private static final String PREFS_GCM = "gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String TEMP_FILE_NAME = "camera_output.jpg";

    private static SSK ourInstance = new SSK();

    /** Answer of a backend call or of a chained step. */
    public interface Callback {
        void doCallback(JSONObject jObject);
    }

    /** Fonts of the text tool, each an asset under fonts/. */
    public enum TextFont {
        SUNSILK_ONE, SUNSILK_NINE, FORTUNA
    }

    public ProgressDialog progressDialog;
    public AlertDialog.Builder alertDialog;
    public DisplayImageOptions displayImageOptions;

    public String deviceType = "android";
    public String deviceVersion = Build.VERSION.RELEASE;
    public String deviceToken = "";
    public GoogleCloudMessaging googleCloudMessaging;

    public List<String> fbReadPermissions = Arrays.asList("email", "public_profile");
    public List<String> fbPublishPermissions = Arrays.asList("publish_actions");

    // Create state: frame and slot being filled, the picked and cropped photo.
    public int currentFrameId;
    public int currentIndex;
    public Bitmap currentBitmap;
    public Bitmap currentCropBitmap;

    /** Raw crops and their filtered copies, one per slot, kept while the frame changes. */
    private Bitmap[] placeHoldersBitmap = new Bitmap[3];
    private Bitmap[] placeHoldersBitmapFilter = new Bitmap[3];
    /** Screen x,y and width,height of the create container, written in place by CreateActivity. */
    private int[] framePosition = new int[2];
    private int[] frameSize = new int[2];

    private Fragment currentFrameFragment;
    private StickerView stickerView;
    private PhotoView photoView;
    private CreateTextObject createTextObject = newTextObject();
    private Bitmap captureToShare;

    private Activity currentActivity;
    private View actionBarView;
    private Button btnNewsAll, btnNewsActivity;
    private File tempFile;

    public static SSK getInstance() {
        return ourInstance;
    }

    private SSK() {
    }

    // ---------------------[ CURRENT ACTIVITY ]---------------------

    /**
     * Makes the dialogs for a newly current activity; calling again with the same activity (on
     * resume) keeps the dialogs, so one shown by a running request can still be dismissed.
     */
    public void setCurrentActivity(Activity activity) {
        if (activity == currentActivity && progressDialog != null) return;
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        currentActivity = activity;
        progressDialog = new ProgressDialog(activity);
        alertDialog = new AlertDialog.Builder(activity);

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        }
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void newIntent(Activity from, Class<?> cls) {
        newIntent(from, cls, false);
    }

    /** With freshTask the new screen starts a new task and every older screen is closed. */
    public void newIntent(Activity from, Class<?> cls, boolean freshTask) {
        Intent intent = new Intent(from, cls);
        if (freshTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        from.startActivity(intent);
    }

    public void replaceFragment(int containerId, Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fm = ((FragmentActivity) currentActivity).getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction().replace(containerId, fragment, tag);
        if (addToBackStack) transaction.addToBackStack(tag);
        transaction.commit();
    }

    public void makeToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = currentActivity.getCurrentFocus();
        View target = focus != null ? focus : currentActivity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    public SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean isSubsetOf(Collection<?> subset, Collection<?> superset) {
        return superset != null && superset.containsAll(subset);
    }

    // ---------------------[ ACTION BARS ]---------------------

    private View setActionBarLayout(int layoutId) {
        ActionBar bar = ((AppCompatActivity) currentActivity).getSupportActionBar();
        actionBarView = LayoutInflater.from(currentActivity).inflate(layoutId, null);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(actionBarView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return actionBarView;
    }

    /** Bar with a left and a right image button, both hidden until setActionBarButton. */
    public void initActionBar() {
        setActionBarLayout(R.layout.action_bar);
        setActionBarButton(0, 0);
    }

    /**
     * 0 hides a button. The left button goes back, or to the feed when it shows the home icon;
     * setActionBarBackListener replaces that.
     */
    public void setActionBarButton(int leftIcon, int rightIcon) {
        ImageButton btnLeft = (ImageButton) actionBarView.findViewById(R.id.btnLeft);
        ImageButton btnRight = (ImageButton) actionBarView.findViewById(R.id.btnRight);
        showIcon(btnLeft, leftIcon);
        showIcon(btnRight, rightIcon);
        final boolean home = leftIcon == R.drawable.action_bar_home;
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!home) {
                    currentActivity.onBackPressed();
                } else if (!currentActivity.getClass().equals(FeedActivity.class)) {
                    // Like the feed tab: open the feed and close this screen.
                    newIntent(currentActivity, FeedActivity.class);
                    currentActivity.finish();
                }
            }
        });
    }

    private void showIcon(ImageButton button, int icon) {
        if (icon == 0) {
            button.setVisibility(View.GONE);
        } else {
            button.setImageResource(icon);
            button.setVisibility(View.VISIBLE);
        }
    }

    public void setActionBarClickListener(int id, View.OnClickListener listener) {
        actionBarView.findViewById(id).setOnClickListener(listener);
    }

    public void setActionBarBackListener(View.OnClickListener listener) {
        actionBarView.findViewById(R.id.btnLeft).setOnClickListener(listener);
    }

    /** Bar with a centred title and a back button that acts as the device's back key. */
    public void initActionBarWithTitle() {
        View view = setActionBarLayout(R.layout.action_bar_title);
        ImageButton actionBarTitleBack = (ImageButton) view.findViewById(R.id.btnActionBarTitleBack);
        actionBarTitleBack.setImageResource(R.drawable.action_bar_back);
        actionBarTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentActivity.onBackPressed();
            }
        });
    }

    /** Sets the title of the current activity's own bar. */
    public void setActionBarWithTitle(String title) {
        ((TextView) titleBarView(R.id.txtActionBarTitle)).setText(title);
    }

    public void setActionBarWithTitleButton(boolean showBack) {
        titleBarView(R.id.btnActionBarTitleBack).setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
    }

    private View titleBarView(int id) {
        return ((AppCompatActivity) currentActivity).getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Bar of NewsActivity with its two page buttons. */
    public void initActionBarNews() {
        View view = setActionBarLayout(R.layout.action_bar_news);
        btnNewsAll = (Button) view.findViewById(R.id.btnNewsAll);
        btnNewsActivity = (Button) view.findViewById(R.id.btnNewsActivity);
    }

    /** The buttons switch NewsActivity's container between all diaries and the activity list. */
    public void setActionBarNewsButton() {
        btnNewsAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(R.id.container, FeedAllFragment.newInstance(), "AllDiary", false);
                setActionBarNewsActive(0);
            }
        });
        btnNewsActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(R.id.container, FeedActivityFragment.newInstance(), "Activity", false);
                setActionBarNewsActive(1);
            }
        });
    }

    /** 0 selects "All diaries", 1 selects "Activity". */
    public void setActionBarNewsActive(int index) {
        if (btnNewsAll == null) return;
        btnNewsAll.setSelected(index == 0);
        btnNewsActivity.setSelected(index == 1);
    }

    // ---------------------[ TAB BAR ]---------------------

    /**
     * Puts a cls tab bar into R.id.tabMenu (reusing one already there, as after recreation), so
     * findFragmentById(R.id.tabMenu) finds it at once, and marks activeButtonId. The tab's view
     * only exists once the activity starts, so marking waits for the view when called in onCreate.
     */
    public void initTabBar(Class<? extends Fragment> cls, final int activeButtonId) {
        FragmentManager fm = ((FragmentActivity) currentActivity).getSupportFragmentManager();
        Fragment tab = fm.findFragmentById(R.id.tabMenu);
        if (!cls.isInstance(tab)) {
            try {
                tab = cls.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            fm.beginTransaction().replace(R.id.tabMenu, tab, cls.getSimpleName()).commit();
            fm.executePendingTransactions();
        }
        if (!(tab instanceof TabBarMain)) return;
        final TabBarMain tabBar = (TabBarMain) tab;
        if (tabBar.getView() != null) {
            tabBar.setActive(activeButtonId);
            return;
        }
        View container = currentActivity.findViewById(R.id.tabMenu);
        if (!(container instanceof ViewGroup)) return;
        ((ViewGroup) container).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child == tabBar.getView()) {
                    ((ViewGroup) parent).setOnHierarchyChangeListener(null);
                    tabBar.setActive(activeButtonId);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    // ---------------------[ CREATE STATE ]---------------------

    private static CreateTextObject newTextObject() {
        return new CreateTextObject("", "#000000", 60, TextFont.SUNSILK_ONE);
    }

    public Bitmap[] getPlaceHoldersBitmap() {
        return placeHoldersBitmap;
    }

    public Bitmap[] getPlaceHoldersBitmapFilter() {
        return placeHoldersBitmapFilter;
    }

    public int[] getFramePosition() {
        return framePosition;
    }

    public int[] getFrameSize() {
        return frameSize;
    }

    public void setCurrentFrameFragment(Fragment fragment) {
        currentFrameFragment = fragment;
    }

    public StickerView getStickerView() {
        return stickerView;
    }

    public void setStickerView(StickerView stickerView) {
        this.stickerView = stickerView;
    }

    public void setPhotoView(PhotoView photoView) {
        this.photoView = photoView;
    }

    public CreateTextObject getCreateTextObject() {
        return createTextObject;
    }

    public void setCreateTextObject(CreateTextObject createTextObject) {
        this.createTextObject = createTextObject;
    }

    public Bitmap getCaptureToShare() {
        return captureToShare;
    }

    public void setCaptureToShare(Bitmap captureToShare) {
        this.captureToShare = captureToShare;
    }

    /**
     * Forgets the photos, crops and text of the photo being made. The frame in use and the capture
     * stay: ShareActivity still saves the capture for Instagram after calling this.
     */
    public void resetCreatePhoto() {
        Arrays.fill(placeHoldersBitmap, null);
        Arrays.fill(placeHoldersBitmapFilter, null);
        currentBitmap = null;
        currentCropBitmap = null;
        currentIndex = 0;
        createTextObject = newTextObject();
    }

    // ---------------------[ BITMAPS AND FILES ]---------------------

    public Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public Bitmap getBitmapFromUri(Uri uri) throws IOException {
        InputStream in = currentActivity.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        if (bitmap == null) throw new IOException("not an image: " + uri);
        return bitmap;
    }

    /** Scales src to cover width x height and crops the overflow equally from both sides. */
    public Bitmap scaleToFill(Bitmap src, int width, int height) {
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(src, Math.max(width, Math.round(src.getWidth() * scale)),
                Math.max(height, Math.round(src.getHeight() * scale)), true);
        return Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
    }

    /** Where the camera writes its photo: the app's external files dir, else its cache dir. */
    public File getTempFile() {
        if (tempFile == null) {
            File dir = currentActivity.getExternalFilesDir(null);
            if (dir == null) dir = currentActivity.getCacheDir();
            tempFile = new File(dir, TEMP_FILE_NAME);
        }
        return tempFile;
    }

    public Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    public void removeTempFile() {
        File file = getTempFile();
        if (file.exists()) file.delete();
    }

    /** Saves bitmap as a JPEG in the app's Pictures dir; null when it cannot be written. */
    public File saveImageToExternalStorage(Bitmap bitmap) {
        if (bitmap == null) return null;
        File dir = currentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return null;
        File file = new File(dir, "diary_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            return saved ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------------------[ PUSH ]---------------------

    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(currentActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            makeToast(currentActivity, "This device does not support push messages");
            return false;
        }
        return true;
    }

    /** The stored registration id, or "" when the app has not registered yet. */
    public String getRegistrationId(Context context) {
        return getPreferences(context, PREFS_GCM).getString(KEY_REGISTRATION_ID, "");
    }

    /** Registers in the background; the id is stored and becomes the device token. */
    public void registerGCM() {
        final Context context = currentActivity.getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (googleCloudMessaging == null) {
                        googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
                    }
                    String registrationId = googleCloudMessaging.register(SENDER_ID);
                    getPreferences(context, PREFS_GCM).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
                    return registrationId;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId != null) deviceToken = registrationId;
            }
        }.execute();
    }
}
