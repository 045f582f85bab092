/*
 * Hosts three report tabs in a ViewPager, together with a patient-name search box and an optional
 * back button. Index 0 is a ReadReportFragment, and indexes 1 and 2 are UnreadReportFragment
 * instances created with 1 and 3. Coordinates the tabs only through EventBus. A search, or
 * clearing the box, posts the text together with the current tab index. A page change posts
 * onChangePageRefresh after a 300 ms delay. Incoming events switch tabs, fill the search box, or
 * forward a refresh to one tab.
 */
package com.quavavo.health.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.quavavo.health.R;
import com.quavavo.health.adapter.TabAdapter;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 阅片报告
 */

public class ReportFragment extends Fragment implements ViewPager.OnPageChangeListener, TextWatcher {


    public static final String TAG = ReportFragment.class.getSimpleName();

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private ArrayList<Fragment> mFragmentsList;
    private List<String> mTables;
    private TabAdapter mTabAdapter;
    private ImageView mBack;
    /**
     * Tab shown first; it is read only in onViewCreated, so setShowItem has an effect only when
     * called before the view is created.
     */
    private int mShowItem = 0;
    private EditText mInputName;
    /**
     * Whether the back button is shown; defaults to true when no argument is given.
     */
    private boolean mIsBack = true;
    /**
     * Previous text of the search box, used to detect the change to empty.
     */
    private String mLastContent = "";

    /**
     * Stores the flag in the argument bundle, which the framework restores when the fragment is
     * recreated.
     */
    public static ReportFragment getInstance(boolean isBack) {
        ReportFragment reportFragment = new ReportFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_back", isBack);
        reportFragment.setArguments(bundle);
        return reportFragment;
    }

    public ReportFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            mIsBack = getArguments().getBoolean("is_back", true);
        }
    }

    /**
     * 设置显示哪个fragment
     *
     * @param item page index to show
     */
    public void setShowItem(int item) {
        mShowItem = item;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        mViewPager = view.findViewById(R.id.viewPager);
        mTabLayout = view.findViewById(R.id.tablayout);
        mBack = view.findViewById(R.id.back);
        mInputName = view.findViewById(R.id.inputPatientName);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.isConfirm) {
            // A confirm event switches to tab 1.
            mViewPager.setCurrentItem(1);
        }
        if (event.isUpdatePatientName) {
            // setText fires onTextChanged, so writing an empty name over a non-empty one also
            // posts an empty search.
            mInputName.setText(event.name);
        }

        if (event.isRefresh && event.position == 2) {
            MessageEvent msg = new MessageEvent();
            msg.updateReportFramentItem = true;
            LogUtil.e(TAG, event.page + "");
            // A page of -1 means the current tab; for example page -1 while on tab 2 forwards page
            // 2 and stays on tab 2.
            msg.page = event.page == -1 ? mViewPager.getCurrentItem() : event.page;
            EventBus.getDefault().post(msg);

            mViewPager.setCurrentItem(event.page == -1 ? mViewPager.getCurrentItem() : event.page);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A limit of 2 keeps all three tab fragments alive, so each one can react to events when
        // it is not on screen.
        mViewPager.setOffscreenPageLimit(2);
        mFragmentsList = new ArrayList<>();
        mTables = new ArrayList<>();
        // Titles are in the same order as the fragments added below.
        mTables.add(getString(R.string.diagnosised));
        mTables.add(getString(R.string.undiagnosis));
        mTables.add(getString(R.string.invalidData));
        mInputName.setOnEditorActionListener((view1,actionId,event) ->{
            // Sends on the search action, or when a KeyEvent comes with the action. Returning false
            // leaves the event unconsumed.
            if (actionId==EditorInfo.IME_NULL || actionId==EditorInfo.IME_ACTION_SEARCH) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null) {
                    sendContent(mInputName.getText().toString().trim());
                }
            }
            return false;
        });
        mInputName.addTextChangedListener(this);
        // Index 0 must stay the read-report tab, because it answers only to page 0 and position 0.
        mFragmentsList.add(new ReadReportFragment());
        mFragmentsList.add(UnreadReportFragment.getInstance(1));
        mFragmentsList.add(UnreadReportFragment.getInstance(3));
        if (mIsBack) {
            mBack.setVisibility(View.VISIBLE);
            mBack.setOnClickListener(view1 -> {
                getActivity().finish();
            });
        }

        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // The child fragment manager ties the tab fragments to this fragment's lifecycle.
        mTabAdapter = new TabAdapter(getChildFragmentManager(), mFragmentsList, mTables);
        mViewPager.setAdapter(mTabAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Set before the listener is attached, so the initial tab does not post
        // onChangePageRefresh.
        mViewPager.setCurrentItem(mShowItem);
        mViewPager.addOnPageChangeListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    @Override
    public void onPageSelected(int position) {
        // Waits 300 ms on a background thread before posting; subscribers declare ThreadMode.MAIN,
        // so they still run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(300);
                MessageEvent msg = new MessageEvent();


                msg.onChangePageRefresh = true;
                msg.position = position;
                EventBus.getDefault().post(msg);
            }
        }).start();


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Posts only when the text becomes empty from non-empty, for example "Li" to "" sends an
        // empty search; typing letters posts nothing until the search action.
        if (TextUtils.isEmpty(charSequence.toString()) && !charSequence.toString().equals(mLastContent)) {
            sendContent("");
        }
        mLastContent = charSequence.toString();
    }

    private void sendContent(String str) {
        MessageEvent msg = new MessageEvent();
        msg.isUpdateBySearchContent = true;
        msg.name = str;
        // Tags the search with the current tab so that only that tab reloads.
        msg.page = mViewPager.getCurrentItem();
        EventBus.getDefault().post(msg);

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
