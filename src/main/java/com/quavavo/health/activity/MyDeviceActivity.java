/*
 * Shows the list of devices kept in preferences and lets the user remove entries from a right-side
 * swipe menu. The stored value is one string of Gson-serialized MyDevice objects joined by "===".
 * onCreate splits and parses it into the adapter's list, or shows an empty-state text when nothing
 * is stored. A menu click removes the row from the adapter's list, and saveAddress writes the
 * whole remaining list back in the same format, so the adapter's data is what the next save and
 * the next launch read.
 */
package com.quavavo.health.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.adapter.MyDeviceAdapter;
import com.quavavo.health.bean.MyDevice;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.SPUtil;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的设备
 */
public class MyDeviceActivity extends BaseActivity {

    public static final String TAG = "MyDeviceActivity";
    private MyDeviceAdapter mAdapter;
    private SwipeRecyclerView mRecyclerView;
    private ViewStub mViewStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_device);
        Gson gson = new Gson();
        String address = SPUtil.getInstance(this).getDeviceAddress();
        LogUtil.e(TAG,"address="+address);
        mViewStub = findViewById(R.id.viewStub);
        mRecyclerView = findViewById(R.id.recyclerView);
        //禁用滑动删除
        mRecyclerView.setItemViewSwipeEnabled(false);
        //设置滑动菜单及其点击监听
        mRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        mRecyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        List<MyDevice> list = new ArrayList<>();
        // Empty segments are skipped, so a stored value such as "{a}===" still yields one device.
        if(!TextUtils.isEmpty(address)){
            String[] arr = address.split("===");
            for(int i=0;i<arr.length;i++){
                if(!TextUtils.isEmpty(arr[i])){
                    MyDevice device = gson.fromJson(arr[i], MyDevice.class);
                    list.add(device);
                }
            }
        }else{
            // The stub is inflated only here, so the empty-state text appears only when onCreate
            // finds an empty stored string.
            View view = mViewStub.inflate();
            TextView mTestView = view.findViewById(R.id.tv);
            mTestView.setText(R.string.noDeviceConnected);
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MyDeviceAdapter(R.layout.item_my_device,list);
        mRecyclerView.setAdapter(mAdapter);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        LogUtil.e(TAG,"size="+mAdapter.getData().size());
    }
    /**
     * 滑动菜单点击监听
     */
    private OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge bridge, int position) {
            bridge.closeMenu(); // 关闭被点击的菜单。

            int direction = bridge.getDirection(); // 左侧还是右侧菜单。

            // Only the right menu gets an item (see swipeMenuCreator), so direction -1 means the
            // delete button was pressed.
            if(direction == -1){ // 右侧菜单
                delete(position);
            }
        }

    };
    /**
     * Removes the row from the adapter's own list, which is the same list saveAddress reads, so
     * the screen and the stored string stay in step.
     */
    private void delete(int position) {
        mAdapter.getData().remove(position);
        mAdapter.notifyDataSetChanged();
        //重新保存设备列表
        saveAddress();
    }
    //重新保存设备列表到本地
    private void saveAddress() {
        List<MyDevice> list = mAdapter.getData();
        Gson gson = new Gson();
        StringBuilder result = new StringBuilder();
        // The separator goes only between objects: two devices become "{d1}==={d2}" with no
        // trailing "===". An empty list saves an empty string, which the next onCreate treats as
        // no devices.
        for(int i=0;i<list.size();i++){
            MyDevice device = list.get(i);
            if(i!=list.size()-1){
                result.append(gson.toJson(device)).append("===");
            }else{
                result.append(gson.toJson(device));
            }
        }
       SPUtil.getInstance(this).setDeviceAddress(result.toString());
    }

    /**
     * 滑动删除布局
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // The delete button is the only menu item, with a fixed width and full row height; the
            // direction check in mItemMenuClickListener relies on it being on the right.
            int width = getResources().getDimensionPixelSize(R.dimen.public_60_dp);
            //横向排列
            swipeRightMenu.setOrientation(0);
            SwipeMenuItem deleteItem = new SwipeMenuItem(MyDeviceActivity.this)
                    .setBackground(R.color.color_ecg_red)
                    .setText("删除")
                    .setTextColor(Color.WHITE)
                    .setTextSize(12)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWeight(1);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

}
