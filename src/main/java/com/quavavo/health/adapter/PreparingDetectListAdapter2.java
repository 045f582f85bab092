/*
 * Binds the same waiting-for-detection rows on top of ListBaseAdapter, which supplies the list and
 * context fields used here, with rows held in SuperViewHolder. The label rule matches
 * PreparingDetectListAdapter, with the device code checked against "JL-S1" and "JL-M12".
 */
package com.quavavo.health.adapter;

import android.content.Context;
import android.widget.TextView;

import com.quavavo.health.R;
import com.quavavo.health.bean.DetectListItem;

public class PreparingDetectListAdapter2 extends ListBaseAdapter<DetectListItem.DataBean.ListBean> {


    public PreparingDetectListAdapter2(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_preparing_detect_list;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, int position) {
        // getView caches each lookup in the holder, so rebinding a recycled row reuses these views
        // instead of searching the view tree again.
        TextView name = holder.getView(R.id.name);
        TextView gender = holder.getView(R.id.gender);
        TextView age = holder.getView(R.id.age);
        TextView seeDoctorTime = holder.getView(R.id.seeDoctorTime);
        TextView detectProject = holder.getView(R.id.detectProject);

        // position indexes straight into list, so it must lie within the list's bounds.
        DetectListItem.DataBean.ListBean listBean = list.get(position);
        name.setText(listBean.getPatientName());
        gender.setText(listBean.getSexStr());
        age.setText(String.valueOf(listBean.getAge()));
        seeDoctorTime.setText(listBean.getInspectTime());

        if ("JL-S1".equals(listBean.getInspectDeviceCode())) {
            detectProject.setText(context.getString(R.string.singleLeadDetect));
        } else if ("JL-M12".equals(listBean.getInspectDeviceCode())) {
            detectProject.setText(context.getString(R.string.twelveLeadDetect));
        }
    }
}
