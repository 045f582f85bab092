/*
 * Binds diagnosis reports to rows showing patient details, test item, test time and case title.
 * When a diagnosis is attached, the row also shows the diagnosing doctor, hospital, diagnosis time
 * and result.
 */
package com.quavavo.health.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavavo.health.R;
import com.quavavo.health.bean.ReportItem;

import java.util.List;

public class ReportAdapter extends BaseQuickAdapter<ReportItem.DataBean.ListBean, BaseViewHolder> {


    public ReportAdapter(int layoutResId, @Nullable List<ReportItem.DataBean.ListBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ReportItem.DataBean.ListBean item) {
        helper.setText(R.id.name, item.getPatientName());
        helper.setText(R.id.gender, item.getSexName());
        helper.setText(R.id.detectType, item.getCureItemName());
        helper.setText(R.id.detectTime, item.getTestTime());
        // Age is shown through String.valueOf, so an age of 0 appears as "0".
        helper.setText(R.id.age, String.valueOf(item.getAge()));
        helper.setText(R.id.question, item.getCaseTitle());

        ReportItem.DataBean.ListBean.DiagnosisResultVoBean diagnosisResultVo = item.getDiagnosisResultVo();
        // A null diagnosis object skips all four doctor fields, and those views are not written
        // for this item.
        if (null != diagnosisResultVo) {
            helper.setText(R.id.doctorName, diagnosisResultVo.getDiagnosisDoctorName());
            helper.setText(R.id.hospital, diagnosisResultVo.getHospitalName());
            helper.setText(R.id.doctorDetectTime, diagnosisResultVo.getDiagnosisTime());
            helper.setText(R.id.detectResult, diagnosisResultVo.getDiagnosisResult());
        }

    }
}
