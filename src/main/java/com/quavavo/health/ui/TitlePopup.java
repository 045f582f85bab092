/*
 * Keeps menu entries in a list and builds one text row per entry inside a vertical LinearLayout.
 * addAction only marks the rows stale, and show rebuilds them before dropping the menu below its
 * anchor, so entries added after a show appear at the next show. A click on a row closes the menu
 * and then reports that entry with its index in add order.
 */
package com.quavavo.health.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavavo.health.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menu under a title-bar button. Items show in the order they were added; a click closes
 * the menu and reports the item and its position.
 */
public class TitlePopup extends PopupWindow {

    public interface OnItemOnClickListener {
        void onItemClick(ActionItem item, int position);
    }

    private final Context mContext;
    private final List<ActionItem> mActionItems = new ArrayList<>();
    private final LinearLayout mList;
    private OnItemOnClickListener mItemOnClickListener;
    /**
     * Set by addAction and cleared by populateActions, so show rebuilds the rows only when entries
     * were added since the last build.
     */
    private boolean mIsDirty;

    public TitlePopup(Context context, int width, int height) {
        super(context);
        mContext = context;
        setWidth(width);
        setHeight(height);
        // Focusable lets the popup take key input, so the back key can close it.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // A background is needed for touches outside to close the popup.
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.titlePopupBg)));
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        setContentView(mList);
    }

    public void addAction(ActionItem action) {
        if (action != null) {
            mActionItems.add(action);
            mIsDirty = true;
        }
    }

    public void setItemOnClickListener(OnItemOnClickListener listener) {
        mItemOnClickListener = listener;
    }

    public void show(View anchor) {
        if (mIsDirty) {
            populateActions();
        }
        showAsDropDown(anchor);
    }

    private void populateActions() {
        mIsDirty = false;
        // Removes the rows of an earlier build so rebuilding does not show entries twice.
        mList.removeAllViews();
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.titlePopupPadding);
        for (int i = 0; i < mActionItems.size(); i++) {
            final ActionItem item = mActionItems.get(i);
            // A final copy of the index for the click handler; it equals the entry's place in add
            // order.
            final int position = i;
            TextView textView = new TextView(mContext);
            textView.setText(item.mTitle);
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.titlePopupText));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            // The right padding is doubled to leave more room after the title.
            textView.setPadding(padding, padding, padding * 2, padding);
            textView.setCompoundDrawablePadding(padding);
            textView.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
            textView.setOnClickListener(v -> {
                dismiss();
                // The listener is read at click time, so one set after show is still called; with
                // none set the click only closes the menu.
                if (mItemOnClickListener != null) {
                    mItemOnClickListener.onItemClick(item, position);
                }
            });
            mList.addView(textView);
        }
    }
}
