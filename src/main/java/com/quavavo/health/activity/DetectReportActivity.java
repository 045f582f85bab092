package com.quavavo.health.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.quavavo.health.R;
import com.quavavo.health.fragment.ReportFragment;

/**
 * 检测报告 (My page): the report tabs on a screen of their own, with a back button.
 */
public class DetectReportActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_report);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ReportFragment.getInstance(true)).commit();
        }
    }
}
