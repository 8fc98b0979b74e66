/*
 * Shows SSK.currentBitmap in a square crop box and, on Done, stores the crop in
 * SSK.currentCropBitmap for the caller to read. The source is first scaled through SSK.scaleToFill
 * to 1000x1000, and the crop is rescaled to 640x640, so the caller always gets a fixed-size
 * square. Cancel returns RESULT_CANCELED and stores nothing.
 */
package com.quarirex.sunsilkdiary.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.edmodo.cropper.CropImageView;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.util.SSK;

public class CropActivity extends Activity {

    private Button btnCancel, btnDone;

    private FrameLayout cropContainer, btnContainer;
    private CropImageView cropImageView;

    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop);

        intent = getIntent();

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropContainer = (FrameLayout) findViewById(R.id.cropContainer);
        btnContainer = (FrameLayout) findViewById(R.id.btnContainer);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        // A fixed 5:5 ratio keeps the crop box square, matching the 640x640 output, so the final
        // scale does not stretch it.
        cropImageView.setAspectRatio(5, 5);
        cropImageView.setGuidelines(1);
        cropImageView.setFixedAspectRatio(true);
        // The caller must set SSK.currentBitmap before starting this activity.
        cropImageView.setImageBitmap(SSK.getInstance().scaleToFill(SSK.getInstance().currentBitmap, 1000, 1000));

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent data = new Intent();

                SSK.getInstance().currentCropBitmap = Bitmap.createScaledBitmap(cropImageView.getCroppedImage(), 640, 640, false);

                data.putExtra("crop", "true");

                // The result code comes from the "requestCode" extra. Without that extra it is
                // RESULT_OK.
                setResult(intent.getIntExtra("requestCode", RESULT_OK), data);
                finish();

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResult(RESULT_CANCELED);
                finish();

            }
        });

    }

}
