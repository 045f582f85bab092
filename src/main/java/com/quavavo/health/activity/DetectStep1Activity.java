/*
 * Hosts a PatientFragment as the first step of a detection flow. The fragment's arguments come
 * from the launching Intent. When the type is 4, it uses a patient name and medical id. For any
 * other type, it uses a serialized DetectTypes.DataBean. The screen closes itself when a result
 * for request 10001 or 10004 comes back as RESULT_OK.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.quavavo.health.R;
import com.quavavo.health.bean.DetectTypes;
import com.quavavo.health.fragment.PatientFragment;

public class DetectStep1Activity extends BaseActivity {
    public static final String TAG = DetectStep1Activity.class.getSimpleName();
    private int type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_step1);
        Intent intent = getIntent();
        // If the extra is missing, the type is 0, which takes the non-4 path.
        type = intent.getIntExtra("detect_device_type", 0);
        PatientFragment fragment = null;
        if (type == 4) {
            String patientName = intent.getStringExtra("patient_name");
            int medicalId = intent.getIntExtra("medical_id", 0);
            fragment = PatientFragment.getInstance(10001, type, medicalId, patientName);
        } else {
            // For any type other than 4, the Intent must carry this extra, because its getters are
            // called right away.
            DetectTypes.DataBean data = (DetectTypes.DataBean) intent.getSerializableExtra("detect_device_data");
            String inspectDeviceCode = data.getInspectDeviceCode();
            String inspectItemCode = data.getInspectItemCode();
            fragment = PatientFragment.getInstance(10001, type, data.getCureItemId(), inspectDeviceCode, inspectItemCode);
        }
        // After recreation the FragmentManager restores the earlier fragment itself, so the
        // fragment is added only on a fresh start to avoid a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10001 is the same one handed to the fragment above.
        if (requestCode == 10001 || requestCode == 10004) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }
}
