package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.quavavo.health.R;
import com.quavavo.health.bean.MessageEvent;
import com.quavavo.health.bean.PushMsgBean;
import com.quavavo.health.fragment.DetectFragment;
import com.quavavo.health.fragment.MineFragment;
import com.quavavo.health.fragment.OutpatientFragment;
import com.quavavo.health.fragment.PatientFragment;
import com.quavavo.health.fragment.ReportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页: tabs 0 outpatient, 1 detect, 2 report, 3 patient, 4 mine. The positions are the ones the
 * fragments' MessageEvent.isRefresh handlers answer to.
 */
public class MainActivity extends BaseActivity {
    public static final String TAG = "MainActivity";
    public static final int TAB_OUTPATIENT = 0;
    public static final int TAB_DETECT = 1;
    public static final int TAB_REPORT = 2;
    public static final int TAB_PATIENT = 3;
    public static final int TAB_MINE = 4;
    private static final String TAG_TAB = "tab";

    private TabLayout mTabLayout;
    private final Fragment[] mFragments = new Fragment[5];
    /**
     * Report page to open with the next switch to the report tab; -1 keeps the one shown.
     */
    private int mReportPage = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTabLayout = findViewById(R.id.mainTabs);
        for (String title : getResources().getStringArray(R.array.mainTabs)) {
            mTabLayout.addTab(mTabLayout.newTab().setText(title));
        }
        // Added after the tabs, so adding the first one does not switch yet.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showTab(TAB_OUTPATIENT);
        if (savedInstanceState == null) {
            handOnExtras(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handOnExtras(intent);
    }

    /**
     * Splash and login pass the launch extras on; there are extras only when the app was opened
     * from a push notice, which is then shown in the notice list.
     */
    private void handOnExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            EventBus.getDefault().post(new PushMsgBean());
            startActivity(new Intent(this, QueryNotifyActivity.class).putExtras(extras));
        }
    }

    private Fragment createFragment(int index) {
        switch (index) {
            case TAB_OUTPATIENT:
                return new OutpatientFragment();
            case TAB_DETECT:
                return new DetectFragment();
            case TAB_REPORT:
                ReportFragment reportFragment = ReportFragment.getInstance(false);
                if (mReportPage >= 0) {
                    reportFragment.setShowItem(mReportPage);
                }
                return reportFragment;
            case TAB_PATIENT:
                return PatientFragment.getInstance(PatientFragment.MAIN_TYPE, DetectFragment.NONE);
            default:
                return new MineFragment();
        }
    }

    /**
     * Shows the tab's fragment, creating it the first time (it then loads by itself). Coming back
     * to a tab already made asks it to reload through MessageEvent.isRefresh.
     */
    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            // After a recreation the fragment manager has put back the tabs made before.
            if (mFragments[i] == null) {
                mFragments[i] = getSupportFragmentManager().findFragmentByTag(TAG_TAB + i);
            }
            if (i != index && mFragments[i] != null) {
                transaction.hide(mFragments[i]);
            }
        }
        boolean isCreated = mFragments[index] != null;
        if (isCreated) {
            transaction.show(mFragments[index]);
        } else {
            mFragments[index] = createFragment(index);
            transaction.add(R.id.mainContainer, mFragments[index], TAG_TAB + index);
        }
        transaction.commitAllowingStateLoss();
        if (isCreated) {
            MessageEvent event = new MessageEvent();
            event.isRefresh = true;
            event.position = index;
            event.page = index == TAB_REPORT ? mReportPage : -1;
            EventBus.getDefault().post(event);
        }
        mReportPage = -1;
    }

    private void selectTab(int index) {
        TabLayout.Tab tab = mTabLayout.getTabAt(index);
        if (tab.isSelected()) {
            showTab(index);
        } else {
            tab.select();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // A test whose state is past "to be detected": open the report page of that state.
        if (event.isJUmp) {
            mReportPage = event.page;
            selectTab(TAB_REPORT);
        }
        // Cases have been handed over for testing: back to the list of patients waiting.
        if (event.isJumpDetectingList) {
            selectTab(TAB_DETECT);
        }
        // Leaving the result of a test just made: the case lists change and the record waits
        // for diagnosis.
        if (event.isUpdate) {
            MessageEvent msg = new MessageEvent();
            msg.isCompletePending = true;
            msg.isConfirm = true;
            EventBus.getDefault().post(msg);
        }
    }

    /**
     * Results of screens the fragments started through this activity (PatientFragment adds a
     * patient with getActivity().startActivityForResult) go on to the fragments. Results of the
     * fragments' own requests carry the fragment index in the upper bits and are delivered by
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) == 0) {
            for (Fragment fragment : mFragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
