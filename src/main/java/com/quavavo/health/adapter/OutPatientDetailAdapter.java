/*
 * Binds a patient's report entries to rows showing item name, test time, diagnosis text and a
 * state label.
 */
package com.quavavo.health.adapter;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavavo.health.R;
import com.quavavo.health.bean.OutpatientReportBean;

import java.util.List;

public class OutPatientDetailAdapter extends BaseQuickAdapter<OutpatientReportBean.DataBean.ListBean, BaseViewHolder> {

    public OutPatientDetailAdapter(int layoutResId, @Nullable List<OutpatientReportBean.DataBean.ListBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, OutpatientReportBean.DataBean.ListBean item) {
        helper.setText(R.id.reportName, item.getCureItemName());

        helper.setText(R.id.detectTime, item.getTestTime());
        // The time unit view follows the test time: a null or empty time hides it, so a blank time
        // shows neither the time nor its unit.
        if (TextUtils.isEmpty(item.getTestTime())) {
            helper.setVisible(R.id.detectTimeUnit, false);
        } else {
            helper.setVisible(R.id.detectTimeUnit, true);
        }

        OutpatientReportBean.DataBean.ListBean.DiagnosisResultVoBean diagnosisResultVo =
                item.getDiagnosisResultVo();
        // Without a diagnosis object the result view is not written. A null or empty result string
        // is written as "".
        if(null != diagnosisResultVo){
            String daResult = diagnosisResultVo.getDiagnosisResult();
            helper.setText(R.id.result, TextUtils.isEmpty(daResult) ? "" : daResult);
        }

        // State codes map as 0 to toBeDetect, 1 to undiagnosis, 2 to diagnosised and 3 to
        // invalidData. Any other code sets no state text.
        int state = item.getState();
        if (state == 2) {
            helper.setText(R.id.state, R.string.diagnosised);
        } else if (state == 1) {
            helper.setText(R.id.state, R.string.undiagnosis);
        } else if (state == 3) {
            helper.setText(R.id.state, R.string.invalidData);
        } else if (state == 0) {
            helper.setText(R.id.state, R.string.toBeDetect);
        }


    }
}
