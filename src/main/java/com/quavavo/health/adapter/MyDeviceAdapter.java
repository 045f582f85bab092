/*
 * Binds each device to a row showing its type name and address, and logs the item's index in the
 * adapter's data on every bind.
 */
package com.quavavo.health.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavavo.health.R;
import com.quavavo.health.bean.MyDevice;
import com.quavavo.health.util.LogUtil;

import java.util.List;

public class MyDeviceAdapter extends BaseQuickAdapter<MyDevice, BaseViewHolder> {
    public static final String TAG = MyDeviceAdapter.class.getSimpleName();

    public MyDeviceAdapter(int layoutResId, @Nullable List<MyDevice> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MyDevice item) {
        // The type name is written only for the codes "JL-S1" and "JL-M12". The type is compared
        // by calling equals on it, so it must not be null.
        String deviceType = item.getDeviceType();
        if (deviceType.equals("JL-S1")) {
            helper.setText(R.id.detectType, item.getDeviceTypeName());
        } else if (deviceType.equals("JL-M12")) {
            helper.setText(R.id.detectType,item.getDeviceTypeName());
        }

        helper.setText(R.id.address, item.getDeviceAddress());

        // indexOf scans the whole list with equals and returns the first match, or -1 if the item
        // is absent.
        int position = mData.indexOf(item);
        LogUtil.e(TAG, "position=" + position);
    }
}
