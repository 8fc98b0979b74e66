package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.frame.Choose;
import com.quarirex.sunsilkdiary.object.CreateTextObject;
import com.quarirex.sunsilkdiary.util.SSK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

/** The create screen: frames, photos through the crop, stickers, filters and text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreateActivityTest.ShadowImagesMedia.class)
public class CreateActivityTest {

    /** Reads the photo as Android does; Robolectric's own answer is a blank bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        /**
         * Opens the stream the resolver serves for the URI and decodes it, so the screen receives
         * the PNG that pick registered or wrote rather than a blank bitmap.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            InputStream input = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        }
    }

    /** Frame buttons none, 00..15, their frames, first request codes and photo slots. */
    private static final int[] FRAME_BUTTONS = {R.id.btnFrameNone, R.id.btnFrame00, R.id.btnFrame01, R.id.btnFrame02,
            R.id.btnFrame03, R.id.btnFrame04, R.id.btnFrame05, R.id.btnFrame06, R.id.btnFrame07, R.id.btnFrame08,
            R.id.btnFrame09, R.id.btnFrame10, R.id.btnFrame11, R.id.btnFrame12, R.id.btnFrame13, R.id.btnFrame14,
            R.id.btnFrame15};
    /**
     * For each entry of FRAME_BUTTONS, the request code of its first slot; slot n of that frame
     * uses this plus n. Each entry is the previous one plus the previous frame's SLOTS, e.g.
     * Frame01 (index 2) has 3 slots with codes 2, 3 and 4, so Frame02 starts at 5, and the last
     * code is 26.
     */
    private static final int[] FIRST_CODES = {0, 1, 2, 5, 7, 9, 12, 13, 14, 15, 17, 19, 20, 23, 24, 25, 26};
    /**
     * How many photo places each frame in FRAME_BUTTONS order has; the frames test fills every one
     * of them.
     */
    private static final int[] SLOTS = {1, 1, 3, 2, 2, 3, 1, 1, 1, 2, 2, 1, 3, 1, 1, 1, 1};
    /**
     * TOUCH and PLACE are indexed by slot: the touch view takes gestures and the placeholder
     * ImageView shows the picture, for up to three slots.
     */
    private static final int[] TOUCH = {R.id.imgTouch1, R.id.imgTouch2, R.id.imgTouch3};
    private static final int[] PLACE = {R.id.imgPlaceHolder1, R.id.imgPlaceHolder2, R.id.imgPlaceHolder3};

    /**
     * Kept so tests can recreate the screen or save its state and rebuild it; create is reassigned
     * each time because the controller then hands out a new activity.
     */
    private ActivityController<CreateActivity> controller;
    private CreateActivity create;
    /**
     * Counts pick calls; pick raises it first, so library URIs never repeat within a test.
     */
    private int picks;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        controller = Robolectric.buildActivity(CreateActivity.class).setup();
        create = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void framesFillTheirSlotsFromLibraryAndCameraThroughTheCrop() throws Exception {
        for (int f = 0; f < FRAME_BUTTONS.length; f++) {
            create.findViewById(FRAME_BUTTONS[f]).performClick();
            idle();
            Fragment frame = create.getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
            // Index 0 is the empty frame and index f otherwise shows Frame(f-1), e.g. index 3
            // gives Frame2.
            assertEquals(f == 0 ? "FrameNone" : "Frame" + (f - 1), frame.getClass().getSimpleName());
            for (int slot = 0; slot < SLOTS[f]; slot++) {
                View touch = frame.getView().findViewById(TOUCH[slot]);
                // An empty slot opens the chooser on a tap, a filled one on a long press.
                if (touch.hasOnClickListeners()) {
                    // A tap only works while the slot is empty, so a refilled slot is reached by
                    // long press instead.
                    touch.performClick();
                } else {
                    longPress(touch, 5, 5);
                }
                idle();
                assertEquals(View.VISIBLE, create.findViewById(R.id.fragmentChoose).getVisibility());
                assertTrue(create.getSupportFragmentManager().findFragmentById(R.id.fragmentChoose) instanceof Choose);
                // The hue steps 47 degrees per pick, so neighbouring slots get distinct colours;
                // picks is read before pick raises it, so the first photo is hue 0 (red) from the
                // library and odd counts use the camera.
                int color = Color.HSVToColor(new float[]{picks * 47 % 360, 1, 1});
                Intent crop = pick(photo(color), 0, picks % 2 == 1);
                // pick only peeked the crop start, so this takes that entry and checks it carries
                // the slot's code, e.g. frame index 2, slot 1 gives 3.
                assertEquals(FIRST_CODES[f] + slot, shadowOf(create).getNextStartedActivityForResult().requestCode);
                finishCrop(crop, true);
                assertEquals(View.GONE, create.findViewById(R.id.fragmentChoose).getVisibility());
                // Whatever the photo's 60x40 size, the placeholder ends up with a 640x640 bitmap
                // whose middle pixel is the photo colour.
                assertEquals(640, shown(frame, slot).getWidth());
                assertEquals(640, shown(frame, slot).getHeight());
                assertColor(color, shown(frame, slot).getPixel(320, 320));
                // The first touch leaves the fitted picture where it is, below the action bar too.
                ImageView place = (ImageView) frame.getView().findViewById(PLACE[slot]);
                // A down and up with no move must leave the fitted matrix unchanged.
                float[] fit = values(place.getImageMatrix());
                long t = SystemClock.uptimeMillis();
                touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
                touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
                assertArrayEquals(fit, values(place.getImageMatrix()), 0.01f);
            }
        }

        // The last frame's picture moves with one finger, scales and turns with two.
        View touch = create.findViewById(R.id.imgTouch1);
        ImageView place = (ImageView) create.findViewById(R.id.imgPlaceHolder1);
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        float[] before = values(place.getImageMatrix());
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 130, 110, 0));
        float[] moved = values(place.getImageMatrix());
        // A one-finger move of (30, 10) shifts the translation by exactly that amount.
        assertEquals(30, moved[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.01);
        assertEquals(10, moved[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y], 0.01);
        // POINTER_DOWN with index 1 in the action bits puts the second finger down 100 px right of
        // the first.
        touch.dispatchTouchEvent(twoFingers(t, 20, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100));
        for (int i = 1; i <= 5; i++) {
            // After five steps the second finger is at (300, 200), so the span grows from 100 to
            // about 224 px and the angle goes from 0 to about 27 degrees.
            touch.dispatchTouchEvent(twoFingers(t, 20 + 10 * i, MotionEvent.ACTION_MOVE, 100, 100, 200 + 20 * i, 100 + 20 * i));
        }
        float[] turned = values(place.getImageMatrix());
        // For a scale s and turn a the matrix holds s*cos a in MSCALE_X and s*sin a in MSKEW_Y, so
        // a nonzero MSKEW_X shows a turn and the hypot of those two gives s.
        assertTrue(Math.abs(turned[Matrix.MSKEW_X]) > 0.1);
        assertTrue(Math.hypot(turned[Matrix.MSCALE_X], turned[Matrix.MSKEW_Y]) > Math.hypot(moved[Matrix.MSCALE_X], moved[Matrix.MSKEW_Y]));
    }

    @Test
    public void framesShowTheirPictureWhenTheScreenIsBuiltAgain() throws Exception {
        // At start the empty frame shows the chooser by itself, so this fills slot 0 with red
        // before any frame is chosen.
        finishCrop(pick(photo(Color.RED), 0, false), true);
        for (int f = 0; f < FRAME_BUTTONS.length; f++) {
            create.findViewById(FRAME_BUTTONS[f]).performClick();
            idle();
            float[] fit = values(firstPhoto());
            View touch = create.findViewById(R.id.imgTouch1);
            long t = SystemClock.uptimeMillis();
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 130, 110, 0));
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 130, 110, 0));
            float[] dragged = values(firstPhoto());

            // Turned, the screen shows the picture where it was dragged.
            controller.recreate();
            create = controller.get();
            idle();
            assertArrayEquals(dragged, values(firstPhoto()), 0.01f);

            // Rebuilt from its saved state after closing in the background, it shows it fitted.
            Bundle state = new Bundle();
            // The state is saved before the full teardown; the new controller replaces the old
            // one, so the next frame's recreate works on the rebuilt activity.
            controller.saveInstanceState(state).pause().stop().destroy();
            controller = Robolectric.buildActivity(CreateActivity.class).setup(state);
            create = controller.get();
            idle();
            assertArrayEquals(fit, values(firstPhoto()), 0.01f);
        }
    }

    @Test
    public void stickersOfBothGroupsAreAddedMovedTurnedAndRemoved() {
        // btnCreate02 opens the sticker panel; group 2 lists 38 stickers and group 1 lists 22.
        create.findViewById(R.id.btnCreate02).performClick();
        idle();
        GridView grid = (GridView) create.findViewById(R.id.stickerGridView);
        create.findViewById(R.id.stickerGroup2).performClick();
        idle();
        assertEquals(38, grid.getAdapter().getCount());
        grid.getChildAt(1).performClick();
        create.findViewById(R.id.stickerGroup1).performClick();
        idle();
        assertEquals(22, grid.getAdapter().getCount());
        grid.getChildAt(0).performClick();
        // Each grid tap adds a sticker to the shared sticker view, one from each group here.
        ViewGroup stickers = SSK.getInstance().getStickerView();
        assertEquals(2, stickers.getChildCount());
        idle();

        // The top sticker sits in the middle: one finger moves it, two scale and turn it.
        View sticker = stickers.getChildAt(1);
        float x = sticker.getX();
        long t = SystemClock.uptimeMillis();
        stickers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 160, 0));
        stickers.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 190, 170, 0));
        assertEquals(x + 30, sticker.getX(), 0.01);
        // The second finger starts 200 px right of the first and ends at (490, 320), a span of
        // about 335 px at about 27 degrees, so the scale is about 1.68 and the turn passes both
        // bounds checked below.
        stickers.dispatchTouchEvent(twoFingers(t, 20, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 190, 170, 390, 170));
        for (int i = 1; i <= 5; i++) {
            stickers.dispatchTouchEvent(twoFingers(t, 20 + 10 * i, MotionEvent.ACTION_MOVE, 190, 170, 390 + 20 * i, 170 + 30 * i));
        }
        stickers.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 190, 170, 0));
        assertTrue(sticker.getScaleX() > 1.2f);
        assertTrue(Math.abs(sticker.getRotation()) > 20);
        idle();

        // A long press where the sticker now sits removes it and leaves the one from the other
        // group.
        longPress(stickers, 190, 170);
        assertEquals(1, stickers.getChildCount());
        assertNotEquals(sticker, stickers.getChildAt(0));
    }

    @Test
    public void eachFilterReRendersTheFilledPlaceholders() throws Exception {
        // Frame01 has three slots; only two are filled, so the third keeps no drawable through
        // every filter.
        create.findViewById(R.id.btnFrame01).performClick();
        idle();
        // Every pixel differs from its neighbours (red 4x, green 6y, blue 255-4x), so any filter
        // that changes colours shows up in the sampled pixels.
        Bitmap gradient = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                gradient.setPixel(x, y, Color.rgb(x * 4, y * 6, 255 - x * 4));
            }
        }
        for (int slot = 0; slot < 2; slot++) {
            create.findViewById(TOUCH[slot]).performClick();
            idle();
            finishCrop(pick(gradient, 0, false), true);
        }

        create.findViewById(R.id.btnCreate03).performClick();
        idle();
        String[] buttons = {"btnFilter00", "btnFilter01", "btnFilter02", "btnFilter03", "btnFilter04",
                "btnFilter05", "btnFilter06", "btnFilter07", "btnFilter08", "btnFilter09"};
        for (int b = 0; b < buttons.length; b++) {
            // The buttons are looked up by name; btnFilter00 must leave both pictures equal to the
            // stored photos and every other filter must change them.
            create.findViewById(create.getResources().getIdentifier(buttons[b], "id", create.getPackageName())).performClick();
            for (int slot = 0; slot < 2; slot++) {
                // The shared store keeps each slot's unfiltered photo, which is compared with the
                // bitmap the placeholder now shows.
                Bitmap photo = SSK.getInstance().getPlaceHoldersBitmap()[slot];
                Bitmap shown = ((BitmapDrawable) ((ImageView) create.findViewById(PLACE[slot])).getDrawable()).getBitmap();
                assertEquals(buttons[b], b == 0, samePixels(photo, shown));
            }
            assertEquals(null, ((ImageView) create.findViewById(PLACE[2])).getDrawable());
        }
    }

    @Test
    public void typedTextWithColourAndFontIsAddedDraggedAndRemoved() {
        // btnCreate04 opens the text panel, whose container collects the added text views.
        create.findViewById(R.id.btnCreate04).performClick();
        idle();
        ViewGroup texts = (ViewGroup) create.findViewById(R.id.fragmentText);
        // Done with no text adds nothing.
        create.findViewById(R.id.btnApplyTextDone).performClick();
        assertEquals(0, texts.getChildCount());
        ((EditText) create.findViewById(R.id.txtApplyTextAdd)).setText("Hello");
        create.findViewById(R.id.btnApplyTextColor).performClick();
        idle();
        create.findViewById(R.id.btnTextColor3).performClick();
        create.findViewById(R.id.btnApplyTextFont).performClick();
        idle();
        create.findViewById(R.id.radioFont3).performClick();
        create.findViewById(R.id.btnApplyTextDone).performClick();
        idle();
        assertEquals(1, texts.getChildCount());
        TextView text = (TextView) texts.getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        assertEquals("Hello", ((CreateTextObject) text.getTag()).getMessage());
        // Colour 3 is #EEB2A9 and font 3 is fonts/fortuna.ttf, read back through the legacy
        // typeface shadow.
        assertEquals(Color.parseColor("#EEB2A9"), text.getCurrentTextColor());
        assertEquals("fonts/fortuna.ttf", ((ShadowLegacyTypeface) Shadow.extract(text.getTypeface())).getFontDescription().getFamilyName());

        // Dragged, its middle follows the finger (screen coordinates).
        long t = SystemClock.uptimeMillis();
        // The down at (5, 5) is within the view; the move to (150, 200) is then taken as screen
        // coordinates, so the text's centre must land there within 1 px.
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 200, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 200, 0));
        idle();
        int[] at = new int[2];
        text.getLocationOnScreen(at);
        assertEquals(150, at[0] + text.getWidth() / 2, 1);
        assertEquals(200, at[1] + text.getHeight() / 2, 1);

        // A long press removes the text from the container.
        longPress(text, 5, 5);
        assertEquals(0, texts.getChildCount());
    }

    @Test
    public void cancelledCropLeavesThePlaceholderAndTurnedPhotosComeUpright() throws Exception {
        // The empty frame opens the chooser by itself.
        assertEquals(View.VISIBLE, create.findViewById(R.id.fragmentChoose).getVisibility());
        finishCrop(pick(photo(Color.RED), 0, false), true);
        // A long press reopens the chooser on the filled slot; cancelling the blue camera photo's
        // crop must keep the red picture.
        longPress(create.findViewById(R.id.imgTouch1), 5, 5);
        finishCrop(pick(photo(Color.BLUE), 0, true), false);
        Fragment frame = create.getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
        assertColor(Color.RED, shown(frame, 0).getPixel(320, 320));

        // A photo stored a quarter turn off reaches the crop upright, from either source (the
        // legacy graphics keep no pixels of a turned bitmap, so its size tells).
        for (int camera = 0; camera < 2; camera++) {
            // The 60x40 photo turned a quarter reaches the crop 40 wide and 60 tall, through the
            // library cursor or the camera EXIF.
            pick(photo(Color.GREEN), 90, camera == 1);
            assertEquals(40, SSK.getInstance().currentBitmap.getWidth());
            assertEquals(60, SSK.getInstance().currentBitmap.getHeight());
        }
        // Three quarters off, the camera photo is turned back and not mirrored.
        pick(photo(Color.GREEN), 270, true);
        float[] turn = values(((ShadowLegacyBitmap) Shadow.extract(SSK.getInstance().currentBitmap)).getCreatedFromMatrix());
        // The matrix the camera bitmap was built from has a positive determinant: a turn keeps it
        // positive, a mirror would make it negative.
        assertTrue(turn[Matrix.MSCALE_X] * turn[Matrix.MSCALE_Y] - turn[Matrix.MSKEW_X] * turn[Matrix.MSKEW_Y] > 0);
        // A library that answers no orientation gives the photo as it is.
        pick(photo(Color.GREEN), -1, false);
        // With orientation -1 no cursor is registered, and the photo keeps its 60 px width.
        assertEquals(60, SSK.getInstance().currentBitmap.getWidth());
    }

    /**
     * Hands the open chooser a photo stored turned by orientation degrees, as the library (its
     * orientation column; below 0, none) or the camera (EXIF, written to the file the chooser
     * names) gives it, and returns the crop screen's intent.
     */
    private Intent pick(Bitmap photo, final int orientation, boolean camera) throws Exception {
        picks++;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The library route must request code 900 and the camera route 901.
        create.findViewById(camera ? R.id.btnChooseCamera : R.id.btnChooseLibrary).performClick();
        ShadowActivity.IntentForResult source = shadowOf(create).getNextStartedActivityForResult();
        if (camera) {
            assertEquals(901, source.requestCode);
            // The camera gets no bytes of its own; the PNG is written to the file the screen named
            // in EXTRA_OUTPUT.
            File out = new File(((Uri) source.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            FileOutputStream stream = new FileOutputStream(out);
            stream.write(png.toByteArray());
            stream.close();
            // Orientation 0 writes no tag; 90 writes ROTATE_90 and any other nonzero value writes
            // ROTATE_270.
            if (orientation != 0) {
                ExifInterface exif = new ExifInterface(out.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation == 90 ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_ROTATE_270));
                exif.saveAttributes();
            }
            // The camera result carries no data intent, so the screen has to read the file it
            // named.
            shadowOf(create).receiveResult(source.intent, Activity.RESULT_OK, null);
        } else {
            assertEquals(900, source.requestCode);
            Uri uri = Uri.parse("content://photos.example/image/" + picks);
            shadowOf(create.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            // The cursor has one row and answers the orientation for any column asked.
            if (orientation >= 0) shadowOf(create.getContentResolver()).setCursor(uri, new BaseCursor() {
                @Override
                public boolean moveToFirst() {
                    return true;
                }

                @Override
                public int getInt(int column) {
                    return orientation;
                }

                @Override
                public void close() {
                }
            });
            shadowOf(create).receiveResult(source.intent, Activity.RESULT_OK, new Intent().setData(uri));
        }
        idle();
        // Peeked, not taken, so the frames test can still take this entry and check its request
        // code.
        ShadowActivity.IntentForResult crop = shadowOf(create).peekNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        return crop.intent;
    }

    private static Bitmap photo(int color) {
        // A solid 60x40 landscape photo, so a quarter turn shows in its width and height.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    /** Opens the crop screen, presses Done or Cancel and hands its result back. */
    private void finishCrop(Intent intent, boolean done) {
        // The crop screen is built from the intent pick returned; its result code and data are
        // then handed back under that same intent.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        idle();
        crop.findViewById(done ? R.id.btnDone : R.id.btnCancel).performClick();
        // Done and Cancel must both close the crop screen.
        assertTrue(crop.isFinishing());
        shadowOf(create).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    private Matrix firstPhoto() {
        return ((ImageView) create.findViewById(R.id.imgPlaceHolder1)).getImageMatrix();
    }

    private static Bitmap shown(Fragment frame, int slot) {
        return ((BitmapDrawable) ((ImageView) frame.getView().findViewById(PLACE[slot])).getDrawable()).getBitmap();
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by at most 11.
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    private static boolean samePixels(Bitmap a, Bitmap b) {
        // Samples a 16 by 16 grid at 40 px steps, so both bitmaps must be at least 640x640, as the
        // placeholders are.
        for (int x = 0; x < 640; x += 40) {
            for (int y = 0; y < 640; y += 40) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    private static MotionEvent twoFingers(long down, long dt, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Two pointers with ids 0 and 1; the eventTime is down+dt, and meta state, buttons,
        // device, edges, source and flags are all 0 with precision 1.
        return MotionEvent.obtain(down, down + dt, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Presses on v at (x, y) until the long-press time has passed, then lifts. */
    private static void longPress(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Running the looper clock a second on while the finger is down lets the long-press
        // callback fire before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        // Runs every task due now on the main looper, without moving its clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
