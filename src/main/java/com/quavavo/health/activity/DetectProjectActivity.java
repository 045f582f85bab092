/*
 * Shows a list of inspection items fetched from a remote endpoint when the screen opens. onCreate
 * connects a vertical RecyclerView to an adapter that starts empty, finds the empty-state
 * ViewStub, and then calls getDetectProject. That method sends an HTTP GET whose callback can send
 * the request again through retry. A successful response with rows appends them to the adapter and
 * hides the empty view. An empty, unparsable or failed response shows the empty view instead. The
 * back button closes the screen.
 */
package com.quavavo.health.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;

import com.quavavo.health.R;
import com.quavavo.health.adapter.DetectProjectAdapter;
import com.quavavo.health.bean.DetectProjectItem;
import com.quavavo.health.callback.JsonCallback;
import com.quavavo.health.callback.RetryCallback;
import com.quavavo.health.util.JsonUtil;
import com.quavavo.health.util.LogUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.List;

public class DetectProjectActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = DetectProjectActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private DetectProjectAdapter mAdapter;
    private ViewStub mViewStub;
    private View mView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_project);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty mutable list because the rows from the response are
        // later appended to getData() in place.
        mAdapter = new DetectProjectAdapter(R.layout.item_detect_project, new ArrayList<>());
        mRecyclerView.setAdapter(mAdapter);
        mViewStub = findViewById(R.id.viewStub);
        findViewById(R.id.back).setOnClickListener(this);
        getDetectProject();
    }


    /**
     * 获取设备检查项目
     */
    private void getDetectProject() {
        // The RetryCallback calls getDetectProject again, so each retry sends a new request
        // through the same success handling.
        OkGo.<String>get("https://api.health-app.example/health-facade-app/app/my/inspectItems").execute(new JsonCallback<String>(new RetryCallback() {
            @Override
            public void retry() {
                getDetectProject();
            }
        }) {
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                String json = response.body();
                LogUtil.e(TAG, json);
                // This method does nothing further for any status other than HTTP 200, so the
                // screen stays as it was.
                if (response.code() == 200) {
                    DetectProjectItem item = JsonUtil.jsonToBean(json, DetectProjectItem.class);
                    // The list is filled only when the body parses and its code equals 2000. A
                    // null parse result or any other code goes to the empty view.
                    if (item != null && item.getCode() == 2000) {
                        List<DetectProjectItem.DataBean> list = item.getData();
                        if (list != null && list.size() > 0) {
                            // The empty view may already be shown by an earlier response, so it is
                            // hidden before rows appear.
                            if (mView != null) {
                                mView.setVisibility(View.GONE);
                            }
                            // Rows are appended to what the adapter already holds, and the whole
                            // list is redrawn.
                            mAdapter.getData().addAll(list);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // A ViewStub can be inflated only once, so mView caches the inflated
                            // view and this check stops a second inflate.
                            if (mView == null) {
                                mView = mViewStub.inflate();
                            }
                        }
                    } else {
                        if (mView == null) {
                            mView = mViewStub.inflate();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            finish();
        }
    }
}
