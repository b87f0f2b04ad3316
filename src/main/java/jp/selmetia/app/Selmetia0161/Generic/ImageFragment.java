/*
 * Shows one content bitmap as a full modal that MainActivity stacks and removes like the others.
 */
package jp.selmetia.app.Selmetia0161.Generic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.selmetia.app.Selmetia0161.MainActivity;
import jp.selmetia.app.Selmetia0161.R;

/**
 * Modal showing the content image named by the "code" argument. A tap anywhere closes it.
 */
public class ImageFragment extends Fragment {
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the click listener can pass this fragment, not the listener itself, to
        // removeModal.
        final Fragment fragment = this;
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        // The argument is a content key of the kind held in MainActivity.fileNames.
        imageView.setImageBitmap(mainActivity.decodeFile(getArguments().getString("code")));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.removeModal(fragment);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cast so onCreateView can use decodeFile and removeModal.
        mainActivity = (MainActivity) activity;
    }
}
