/*
 * Shows a condition screen whose commit button opens ECGTestActivity unless the launching intent's
 * detect_device_type is 1.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.quavavo.health.R;
import com.quavavo.health.twelve.ECGTestActivity;

public class ConditionActivity extends BaseActivity implements View.OnClickListener  {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condition);
        findViewById(R.id.commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.commit){
            // A missing extra defaults to 0, which also opens the test screen; this screen stays
            // open underneath.
            int detect_device_type = getIntent().getIntExtra("detect_device_type",0);
            if(detect_device_type!=1){
                startActivity(new Intent(this, ECGTestActivity.class));
            }
        }
    }


}
