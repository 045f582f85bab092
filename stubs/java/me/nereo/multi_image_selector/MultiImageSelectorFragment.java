/*
 * Replacement for multi-image-selector's me.nereo.multi_image_selector.MultiImageSelectorFragment
 * (the registry does not serve it): a grid of the device's pictures (MediaStore, newest first) in
 * which the user picks pictures. The hosting activity implements Callback. Arguments: the most
 * pictures that may be picked ("max_select_count"), the mode ("select_count_mode": 0 one tap picks
 * one picture, 1 taps pick and unpick up to the most). The camera tile ("show_camera") is not
 * offered: the app turns it off. Views are made in code; thumbnails are loaded with Glide.
 */
package me.nereo.multi_image_selector;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A three-column grid whose cells are built in code: image paths are read from MediaStore on a
 * background thread and posted back into mImages, and each tap goes through onPick, which reports
 * to the activity's Callback and redraws the check marks from mSelected.
 */
public class MultiImageSelectorFragment extends Fragment {
    private static final String TAG = "MultiImageSelector";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    public interface Callback {
        void onSingleImageSelected(String path);

        void onImageSelected(String path);

        void onImageUnselected(String path);

        void onCameraShot(File imageFile);
    }

    private Callback mCallback;
    private final List<String> mImages = new ArrayList<>();
    private final List<String> mSelected = new ArrayList<>();
    private ImageAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an activity that implements Callback is kept; otherwise mCallback stays null and
        // onPick ignores every tap.
        if (getActivity() instanceof Callback) mCallback = (Callback) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int spacing = dp(2);
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        grid.setPadding(spacing, spacing, spacing, spacing);
        grid.setClipToPadding(false);
        mAdapter = new ImageAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onPick(mImages.get(position)));
        return grid;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getActivity().getApplicationContext();
        // The query runs off the main thread, and mImages is changed only inside view.post, so the
        // adapter reads it only on the main thread.
        new Thread(() -> {
            final List<String> images = queryImages(context);
            view.post(() -> {
                mImages.clear();
                mImages.addAll(images);
                mAdapter.notifyDataSetChanged();
            });
        }, TAG).start();
    }

    private void onPick(String path) {
        if (mCallback == null) return;
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (args.getInt(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_SINGLE) {
            mCallback.onSingleImageSelected(path);
            return;
        }
        // A tap on a picked picture always unpicks it, even at the limit; with the default count
        // of 9, a tenth new pick shows the toast and changes nothing.
        if (mSelected.remove(path)) {
            mCallback.onImageUnselected(path);
        } else {
            int max = args.getInt(EXTRA_SELECT_COUNT, 9);
            if (mSelected.size() >= max) {
                Toast.makeText(getActivity(), "最多只能选择" + max + "张图片", Toast.LENGTH_SHORT).show();
                return;
            }
            mSelected.add(path);
            mCallback.onImageSelected(path);
        }
        mAdapter.notifyDataSetChanged();
    }

    /** Paths of the pictures that still exist, newest first. */
    private static List<String> queryImages(Context context) {
        List<String> images = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Images.Media.SIZE + ">0", null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) images.add(path);
            }
        } catch (RuntimeException e) {
            // No permission to read the pictures: the grid stays empty.
            Log.e(TAG, "cannot read images", e);
        }
        return images;
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public String getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                Context context = parent.getContext();
                cell = new FrameLayout(context);
                ImageView image = new SquareImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image);
                TextView mark = new TextView(context);
                mark.setText("\u2713");
                mark.setTextColor(Color.WHITE);
                mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                mark.setGravity(Gravity.CENTER);
                mark.setBackgroundColor(0x88000000);
                cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            String path = mImages.get(position);
            Glide.with(MultiImageSelectorFragment.this).load(new File(path)).into((ImageView) cell.getChildAt(0));
            cell.getChildAt(1).setVisibility(mSelected.contains(path) ? View.VISIBLE : View.GONE);
            return cell;
        }
    }

    private static class SquareImageView extends ImageView {
        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as both specs makes each cell as tall as it is wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
