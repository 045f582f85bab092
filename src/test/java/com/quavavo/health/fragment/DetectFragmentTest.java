package com.quavavo.health.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quavavo.health.R;
import com.quavavo.health.StandInServer;
import com.quavavo.health.activity.DetectStep1Activity;
import com.quavavo.health.activity.MainActivity;
import com.quavavo.health.activity.SearchBluetoothActivity;
import com.quavavo.health.adapter.PreparingDetectListAdapter;
import com.quavavo.health.bean.DetectListItem;
import com.quavavo.health.bean.DetectTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetectFragmentTest {
    @Rule
    public StandInServer s = new StandInServer();

    @Test
    public void listsWaitingTestsByPageShowsTheTypesAndOpensATestOrSaysItIsDone() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        // Storage permission is granted up front, so no permission request comes between the taps
        // and the screens they open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 15 single-lead tests for 王芳 besides the 2 seeded ones: two pages.
        for (int i = 0; i < 15; i++) {
            // Patient 3 with item 1, a single-lead test; together with the 2 seeded tests this
            // makes 17 rows.
            s.send("/health-facade-app/app/inspect/createCase",
                    "{\"patientId\":3,\"cureItemId\":1,\"caseTitle\":\"体检\",\"height\":165,\"weight\":50,\"pastHistory\":\"无\"}");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.mainTabs);
        tabs.getTabAt(MainActivity.TAB_DETECT).select();
        // Idling lets the tab's fragment attach and build its view, which is then found by the tag
        // "tab" plus its index.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = main.getSupportFragmentManager().findFragmentByTag("tab" + MainActivity.TAB_DETECT).getView();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        List<DetectListItem.DataBean.ListBean> rows = ((PreparingDetectListAdapter) list.getAdapter()).getData();
        // 15 rows is page 1; the remaining 2 arrive only after scrolling.
        StandInServer.idleUntil(() -> rows.size() == 15);
        // pulled down once: page 1 again, and then scrolling still loads page 2
        SwipeRefreshLayout pulled = tab.findViewById(R.id.refreshLayout);
        pull(pulled);
        StandInServer.idleUntil(() -> !pulled.isRefreshing() && rows.size() == 15);
        list.smoothScrollToPosition(14);
        // All 17 rows are now loaded, so page 2 was appended after the refresh.
        StandInServer.idleUntil(() -> rows.size() == 17);

        // checkItems offers both kinds: both buttons; single-lead goes on to pick a patient.
        View single = tab.findViewById(R.id.singleDetect);
        // The type buttons appear only once the checkItems reply has been handled.
        StandInServer.idleUntil(() -> single.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.twelveDetect).getVisibility());
        single.performClick();
        Intent toStep1 = StandInServer.nextStarted(main);
        assertEquals(DetectStep1Activity.class.getName(), toStep1.getComponent().getClassName());
        assertEquals(DetectFragment.DETECT_DEVICE_TYPE_SINGLE, toStep1.getIntExtra(DetectFragment.DETECT_DEVICE_TYPE, 0));
        // The chosen type travels as a serialized DetectTypes.DataBean; JL-S1 is the single-lead
        // device the server offers.
        assertEquals("JL-S1", ((DetectTypes.DataBean) toStep1.getSerializableExtra(DetectFragment.DETECT_DEVICE_DATA)).getInspectDeviceCode());

        // A single-lead row, no device saved yet: the device search.
        list.scrollToPosition(0);
        // Scrolling back to the top needs a layout pass before row 0 has a view holder.
        StandInServer.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent toSearch = StandInServer.nextStarted(main);
        assertEquals(SearchBluetoothActivity.class.getName(), toSearch.getComponent().getClassName());
        // The search screen receives the row's cureId as the test-history id.
        assertEquals(rows.get(0).getCureId(), toSearch.getIntExtra("patient_case_inspect_history_id", 0));

        // The test of row 1 has been taken meanwhile: a dialog says so; "yes" opens the report tab.
        s.send("/health-facade-app/app/patient/inspect/addEcg",
                "{\"ecgInfo\":{\"patientCaseInspectHistoryId\":" + rows.get(1).getCureId() + "},\"ecgFile\":[]}");
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        StandInServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the stepOne text exactly once.
        assertEquals(1, hasText(dialog.getWindow().getDecorView(), main.getString(R.string.stepOne)).size());
        hasText(dialog.getWindow().getDecorView(), main.getString(R.string.yes)).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering yes switches MainActivity to the report tab.
        assertEquals(MainActivity.TAB_REPORT, tabs.getSelectedTabPosition());
    }

    /** A row tapped just before the app is left: its checks are answered to no screen, nothing opens or fails. */
    @Test
    public void rowAnsweredAfterLeavingOpensNothing() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The controller is kept so that the activity's lifecycle can be driven later in the test.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) home.get().findViewById(R.id.mainTabs)).getTabAt(MainActivity.TAB_DETECT).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.get().getSupportFragmentManager().findFragmentByTag("tab" + MainActivity.TAB_DETECT).getView().findViewById(R.id.recyclerView);
        StandInServer.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The list's own loads are finished before holding, so only the requests made by the click
        // are held. holdRequests swaps OkGo's client, which leaves calls already running
        // untouched.
        StandInServer.idleUntilAnswered();
        CountDownLatch replies = StandInServer.holdRequests();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The activity is destroyed while the row's requests still wait on the latch; their
        // replies then reach a screen that is gone.
        home.pause().stop().destroy();
        replies.countDown();
        StandInServer.idleUntilAnswered();
        // The shadow still records any startActivity call made after destroy; null shows that none
        // was made.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    /**
     * The user's pull-to-refresh: a drag down from the top of the list, let go. The spinner then
     * calls the screen's listener at the end of its animation, which Robolectric never runs (it
     * draws no frames), so that call is made here.
     */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        // All event times are offsets from one uptime, as a single gesture's events would be.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // 30-pixel moves down to y 1200 drag well past the spinner's trigger distance before the
        // finger is lifted.
        for (int y = 30; y <= 1200; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 100, 1200, 0));
        // Refreshing after the lift shows that the gesture was taken as a pull.
        assertTrue(layout.isRefreshing());
        // The listener is a private field of the support library's SwipeRefreshLayout, read by
        // reflection; if that field were renamed, this lookup would throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Unlike StandInServer.findText, which stops at the first match, this collects every TextView
     * under the view that shows the text, in tree order, and returns an empty list when there is
     * none.
     */
    private static List<View> hasText(View view, String text) {
        List<View> found = new ArrayList<>();
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                found.addAll(hasText(((android.view.ViewGroup) view).getChildAt(i), text));
            }
        }
        return found;
    }
}
