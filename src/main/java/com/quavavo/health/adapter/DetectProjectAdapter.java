/*
 * Fills one row per detection project with its name and three stock figures: total, used and
 * remaining.
 */
package com.quavavo.health.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavavo.health.R;
import com.quavavo.health.bean.DetectProjectItem;

import java.util.List;

public class DetectProjectAdapter extends BaseQuickAdapter<DetectProjectItem.DataBean, BaseViewHolder> {


    public DetectProjectAdapter(int layoutResId, @Nullable List<DetectProjectItem.DataBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, DetectProjectItem.DataBean item) {
        // setText returns the holder, so the calls chain. Each count goes through String.valueOf
        // because the views show text, so a stock of 5 appears as "5".
        baseViewHolder.setText(R.id.detectType, item.getCureItemName())
                .setText(R.id.totalNum, String.valueOf(item.getStockNum()))
                .setText(R.id.used, String.valueOf(item.getUsedStockNum()))
                .setText(R.id.unused, String.valueOf(item.getRemainStockNum()));
    }
}
