/*
 * Shows a screen whose condition view opens ConditionActivity, passing on the "detect_device_type"
 * value this screen received.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.quavavo.health.R;

public class EatMedicalActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eat_medical);
        findViewById(R.id.condition).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.condition: {
                Intent intent = new Intent(this, ConditionActivity.class);
                // If the incoming intent has no such extra, 0 is passed.
                intent.putExtra("detect_device_type", getIntent().getIntExtra("detect_device_type",
                        0));
                startActivity(intent);
            }
            break;
        }
    }
}
