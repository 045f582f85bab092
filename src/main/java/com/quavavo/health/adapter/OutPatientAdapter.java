/*
 * Binds outpatient entries to rows of name, sex, age, phone number, inspection time and case
 * state, and hides the fields that are empty. A private helper builds the intent that opens
 * DetectStep1Activity with a patient's id and name.
 */
package com.quavavo.health.adapter;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavavo.health.R;
import com.quavavo.health.activity.DetectStep1Activity;
import com.quavavo.health.bean.OutpatientBean;

import java.util.List;

public class OutPatientAdapter extends BaseQuickAdapter<OutpatientBean.DataBean.ListBean, BaseViewHolder>{

    /**
     * Extra key under which the patient name is passed to DetectStep1Activity.
     */
    public static final String PATIENT_NAME = "patient_name";

    public OutPatientAdapter(int layoutResId, @Nullable List<OutpatientBean.DataBean.ListBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, OutpatientBean.DataBean.ListBean item) {
        helper.setText(R.id.name, item.getPatientName());
        // When the sex text, age or inspection time is missing, a fixed fallback is written. The
        // visibility calls below hide those views in that same case, so the fallback never shows;
        // an age of 0 counts as missing.
        helper.setText(R.id.gender, TextUtils.isEmpty(item.getSixStr()) ? "男" : item.getSixStr());
        helper.setText(R.id.age, item.getAge() == 0 ? "24" : String.valueOf(item.getAge()));
        helper.setText(R.id.detectType, item.getPatientTel());
        helper.setText(R.id.detectTime, TextUtils.isEmpty(item.getInspectTime()) ? "2020-09-09 13:11:11"
                : item.getInspectTime());
        helper.setText(R.id.pending, item.getCaseStateStr());

        helper.setVisible(R.id.detectTime, !TextUtils.isEmpty(item.getInspectTime()));
        helper.setVisible(R.id.gender, !TextUtils.isEmpty(item.getSixStr()));
        helper.setVisible(R.id.age, item.getAge() == 0 ? false : true);
        helper.setVisible(R.id.ageUnit, item.getAge() == 0 ? false : true);

    }

    /**
     * Starts DetectStep1Activity from mContext, passing the medical id, the name under
     * PATIENT_NAME and a fixed detect_device_type of 4.
     */
    private void enterStep1(int medicalId, String name){
        Intent intent = new Intent(mContext, DetectStep1Activity.class);
        intent.putExtra("medical_id", medicalId);
        intent.putExtra(PATIENT_NAME, name);
        intent.putExtra("detect_device_type", 4);
        mContext.startActivity(intent);
    }
}
