/*
 * A dialog fragment that shows one zoomable image, whose path comes from the "img_path" argument.
 * Depending on the path's prefix, Glide loads it either from a fixed remote base URL or from a
 * local file.
 */
package com.quavavo.health.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.quavavo.health.R;

import java.io.File;

/**
 * 显示图片的 fragment
 */

public class ShowImgFragment extends DialogFragment {


    public static final String TAG = ShowImgFragment.class.getSimpleName();

    private String mImgPath;

    public ShowImgFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an argument bundle, since getArguments() is
        // dereferenced here.
        mImgPath = getArguments().getString("img_path");

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        PhotoView photoView = (PhotoView) inflater.inflate(R.layout.dialog_img, container, false);
        PhotoView viewById = photoView.findViewById(R.id.photoView);
        // A null or empty path leaves the view blank.
        if (!TextUtils.isEmpty(mImgPath)) {
            // Paths starting with "dev" are remote files, others are local files
            if (mImgPath.startsWith("dev")) {
                // The stored path is appended to the fixed base URL.
                Glide.with(this).load(Uri.parse("https://oss.health-app.example/" + mImgPath)).into(viewById);
            } else {
                Glide.with(this).load(new File(mImgPath)).into(viewById);
            }

        }
        return photoView;
    }
}
