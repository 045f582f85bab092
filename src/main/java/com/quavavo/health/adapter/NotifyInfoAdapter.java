/*
 * Lists notifications with their title and content, and marks each row by its read flag through
 * the background colour and icon. The colours are resolved from mContext's resources.
 */
package com.quavavo.health.adapter;

import android.content.Context;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavavo.health.R;
import com.quavavo.health.bean.NotifyBean;

import java.util.List;

public class NotifyInfoAdapter extends BaseQuickAdapter<NotifyBean.DataBean.ListBean, BaseViewHolder> {

    public NotifyInfoAdapter(int layoutResId, @Nullable List<NotifyBean.DataBean.ListBean> data) {
        super(layoutResId, data);
    }

    /**
     * Sets the inherited mContext up front so that convert can resolve colours from it.
     */
    public NotifyInfoAdapter(Context mContext, int layoutResId, @Nullable List<NotifyBean.DataBean.ListBean> data) {
        super(layoutResId, data);
        this.mContext = mContext;
    }

    @Override
    protected void convert(BaseViewHolder helper, NotifyBean.DataBean.ListBean item) {

        helper.setText(R.id.title, item.getTitle());// 标题
        helper.setText(R.id.content, item.getContent());// 内容

        // An isRead of 0 selects the gray_light background with the notify_read icon. Every other
        // value selects white with the notify icon.
        if (item.getIsRead() == 0) {
            helper.setBackgroundColor(R.id.container, mContext.getResources().getColor(R.color.gray_light));
            helper.setImageResource(R.id.notifyImg, R.mipmap.notify_read);
        } else {
            helper.setBackgroundColor(R.id.container, mContext.getResources().getColor(R.color.white));
            helper.setImageResource(R.id.notifyImg, R.mipmap.notify);
        }

    }
}
