/*
 * Binds patients waiting for detection to rows of name, sex, age, inspection time and detection
 * project. The project label is chosen from the inspection device code. Its string is read from a
 * context that is either passed in or taken from the row view.
 */
package com.quavavo.health.adapter;

import android.content.Context;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavavo.health.R;
import com.quavavo.health.bean.DetectListItem;

import java.util.List;

public class PreparingDetectListAdapter extends BaseQuickAdapter<DetectListItem.DataBean.ListBean, BaseViewHolder> {
    /**
     * This field hides the inherited mContext and is set only by the Context constructor; convert
     * uses it for the two known device codes, else the row view's context.
     */
    private Context mContext;

    public PreparingDetectListAdapter(int layoutResId, @Nullable List<DetectListItem.DataBean.ListBean> data) {
        super(layoutResId, data);
    }

    /**
     * Use this constructor to fix string lookups to a given context; the other constructor leaves
     * the field null.
     */
    public PreparingDetectListAdapter(Context mContext, int layoutResId, @Nullable List<DetectListItem.DataBean.ListBean> data) {
        super(layoutResId, data);
        this.mContext = mContext;
    }


    @Override
    protected void convert(BaseViewHolder helper, DetectListItem.DataBean.ListBean item) {

        helper.setText(R.id.name, item.getPatientName());
        helper.setText(R.id.gender, item.getSexStr());
        helper.setText(R.id.age, String.valueOf(item.getAge()));
        helper.setText(R.id.seeDoctorTime, item.getInspectTime());
        String deviceCode = item.getInspectDeviceCode();
        Context context = mContext != null ? mContext : helper.itemView.getContext();
        // Calling equals on the constant tolerates a null code. Only "JL-S1" and "JL-M12" set the
        // label, to singleLeadDetect and twelveLeadDetect, and any other code writes nothing.
        if ("JL-S1".equals(deviceCode)) {
            helper.setText(R.id.detectProject, context.getString(R.string.singleLeadDetect));
        } else if ("JL-M12".equals(deviceCode)) {
            helper.setText(R.id.detectProject, context.getString(R.string.twelveLeadDetect));
        }
    }
}
