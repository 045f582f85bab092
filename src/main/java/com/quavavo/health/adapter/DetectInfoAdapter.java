/*
 * Binds each detection type to a row that shows its name and a checkbox. Each tick is written back
 * into the bound item, so the item list itself holds the user's selections for whatever reads it
 * later.
 */
package com.quavavo.health.adapter;

import android.support.annotation.Nullable;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavavo.health.R;
import com.quavavo.health.bean.DetectTypes;

import java.util.List;

public class DetectInfoAdapter  extends BaseQuickAdapter<DetectTypes.DataBean, BaseViewHolder> {


    public DetectInfoAdapter(int layoutResId, @Nullable List<DetectTypes.DataBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, DetectTypes.DataBean item) {
        baseViewHolder.setText(R.id.detectType, item.getCureItemName());

        CheckBox ck = (CheckBox) baseViewHolder.getView(R.id.ck);
        // Detaching the old listener first matters on recycled rows. Otherwise setChecked below
        // would fire the listener left over from the previous item and overwrite that item's
        // checked flag.
        ck.setOnCheckedChangeListener(null);
        ck.setChecked(item.isChecked());
        ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
            }
        });
    }
}
