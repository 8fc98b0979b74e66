package com.quarirex.sunsilkdiary.frame;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.util.SSK;

/**
 * Photo source chooser that the frames show in R.id.fragmentChoose. Both sources are started from
 * the activity, not the fragment, so CreateActivity.onActivityResult receives the plain request
 * codes: 900 for the photo library, 901 for the camera (which writes to SSK's temp Uri).
 */
public class Choose extends Fragment {

    public static Choose newInstance() {
        return new Choose();
    }

    public Choose() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose, container, false);

        Button btnLibrary = (Button) view.findViewById(R.id.btnChooseLibrary);
        Button btnCamera = (Button) view.findViewById(R.id.btnChooseCamera);
        Button btnCancel = (Button) view.findViewById(R.id.btnChooseCancel);

        btnLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back as a MediaStore Uri, whose orientation column
                // CreateActivity reads.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                getActivity().startActivityForResult(intent, 900);
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, SSK.getInstance().getTempUri());
                getActivity().startActivityForResult(intent, 901);
            }
        });

        // The chooser stays shown while a source is open; the frame hides it when the crop comes
        // back. Cancel hides it at once.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().findViewById(R.id.fragmentChoose).setVisibility(View.GONE);
            }
        });

        return view;
    }
}
