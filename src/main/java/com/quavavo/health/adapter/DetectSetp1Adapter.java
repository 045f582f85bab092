/*
 * Shows each patient entry as a row of name, sex name and age, with no click handling or state of
 * its own.
 */
package com.quavavo.health.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavavo.health.R;
import com.quavavo.health.bean.DetectStep1Item;

import java.util.List;

public class DetectSetp1Adapter extends BaseQuickAdapter<DetectStep1Item.DataBean.ListBean, BaseViewHolder> {

    public DetectSetp1Adapter(int layoutResId, @Nullable List<DetectStep1Item.DataBean.ListBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DetectStep1Item.DataBean.ListBean item) {
        helper.setText(R.id.name, item.getPatientName());
        helper.setText(R.id.gender, item.getSexName());
        // Age is turned into text with String.valueOf, so an age of 0 is shown as "0" rather than
        // hidden.
        helper.setText(R.id.age, String.valueOf(item.getAge()));

    }
}
