/*
 * Lets the user edit one line of text and hands it back to the caller as an activity result.
 * onCreate fills the field from the incoming extra. The commit button runs commit, which refuses
 * empty text and otherwise returns the trimmed text with RESULT_OK. The back button finishes
 * without setting a result, so the caller gets the default cancel.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavo.health.R;

/**
 * Edits one text (the doctor's name): starts with the "content" extra and returns the new text
 * under the same key.
 */
public class ModifyActivity extends BaseActivity {
    public static final String CONTENT = "content";
    private EditText mContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify);
        ((TextView) findViewById(R.id.title)).setText(R.string.modifyTitle);
        mContent = findViewById(R.id.content);
        String content = getIntent().getStringExtra(CONTENT);
        mContent.setText(content);
        // setText accepts null but length() would not, so the cursor moves to the end only when an
        // extra was passed.
        if (content != null) {
            mContent.setSelection(content.length());
        }
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.commit).setOnClickListener(v -> commit());
    }

    private void commit() {
        String content = mContent.getText().toString().trim();
        // Text of only spaces trims to empty, so it is refused here and the screen stays open.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.modifyContentNotNull, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(CONTENT, content);
        setResult(RESULT_OK, intent);
        finish();
    }
}
