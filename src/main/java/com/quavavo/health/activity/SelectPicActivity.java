/*
 * Hosts an image selector fragment limited to one picture with no camera tile, tracks the paths it
 * reports as selected or unselected, and returns the first path as the IMG_PATH extra when confirm
 * is tapped.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.quavavo.health.R;
import com.quavavo.health.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorFragment;

public class SelectPicActivity extends BaseActivity
        implements MultiImageSelectorFragment.Callback {
    public static final String TAG = SelectPicActivity.class.getSimpleName();
    /**
     * Paths in selection order, kept in step with the fragment through onImageSelected and
     * onImageUnselected.
     */
    private List<String> mPath = new ArrayList<>();
    public static final String IMG_PATH = "img_path";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pic);

        Bundle bundle = new Bundle();
        // Argument keys read by the fragment: at most one image, selection mode 1, camera tile
        // hidden.
        bundle.putInt("max_select_count", 1);
        bundle.putInt("select_count_mode", 1);
        bundle.putBoolean("show_camera", false);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, Fragment.instantiate(this, MultiImageSelectorFragment.class.getName(), bundle))
                .commit();
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with nothing chosen shows a hint and keeps the screen open.
                if (mPath.size() == 0) {
                    Toast.makeText(SelectPicActivity.this, R.string.selectPhoto, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                // Only the first path is returned, matching the limit of one image.
                intent.putExtra(IMG_PATH, mPath.get(0));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.back).setOnClickListener(view->finish());
    }

    @Override
    public void onSingleImageSelected(String path) {

    }

    @Override
    public void onImageSelected(String path) {
        LogUtil.e(TAG, path);
        mPath.add(path);
    }

    @Override
    public void onImageUnselected(String path) {
        mPath.remove(path);
    }

    @Override
    public void onCameraShot(File imageFile) {

    }

}
