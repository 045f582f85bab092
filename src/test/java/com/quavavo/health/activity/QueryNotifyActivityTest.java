package com.quavavo.health.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.quavavo.health.R;
import com.quavavo.health.StandInServer;
import com.quavavo.health.adapter.NotifyInfoAdapter;
import com.quavavo.health.bean.NotifyBean;
import com.quavavo.health.fragment.DetectFragmentTest;
import com.quavavo.health.util.SPUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueryNotifyActivityTest {
    /**
     * Path prefix shared by the app-facade calls the setup makes.
     */
    private static final String APP = "/health-facade-app/app";

    @Rule
    public StandInServer s = new StandInServer();

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row is
     * scrolled to and the looper idled before its view is clicked.
     */
    private static void clickRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void listsNoticesByPageMarksOneReadAndActsOnIt() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        // 7 submitted cases of two tests each: 14 notices before the 2 seeded ones.
        for (int i = 0; i < 7; i++) {
            // The data of the quickInspect reply is the new case id. The next two calls attach
            // patient 3 and submit two items, giving two notices per case.
            int caseId = new JSONObject(s.send(APP + "/inspect/case/quickInspect", "{}")).getInt("data");
            s.send(APP + "/inspect/case/addPatientInfo", "{\"id\":3,\"patientCaseHistoryId\":" + caseId + "}");
            s.send(APP + "/inspect/case/finishInspect", "{\"cureItemIds\":[1,2],\"patientCaseHistoryId\":" + caseId + "}");
        }
        SPUtil sp = SPUtil.getInstance(RuntimeEnvironment.getApplication());
        // Starting at 3 lets the drop to 2 after the mark-read be seen.
        sp.setMsgCount(3);
        QueryNotifyActivity notices = Robolectric.buildActivity(QueryNotifyActivity.class).setup().get();
        RecyclerView list = notices.findViewById(R.id.recyclerView);
        List<NotifyBean.DataBean.ListBean> rows = ((NotifyInfoAdapter) list.getAdapter()).getData();
        // The first page holds 15 of the 16 notices.
        StandInServer.idleUntil(() -> rows.size() == 15);
        SwipeRefreshLayout pulled = notices.findViewById(R.id.refreshLayout);
        DetectFragmentTest.pull(pulled);
        // After the pull the list still holds 15 rows, so the refresh replaced page 1 rather than
        // appending it again.
        StandInServer.idleUntil(() -> !pulled.isRefreshing() && rows.size() == 15);
        // Scrolling to the last row of page 1 makes the screen load page 2, which brings the one
        // remaining notice.
        list.smoothScrollToPosition(14);
        StandInServer.idleUntil(() -> rows.size() == 16);

        // The seeded unread notice: test 3 of 李娜 waits. It is marked read, then its test opens.
        NotifyBean.DataBean.ListBean waiting = rows.get(14);
        assertEquals("WAIT_CHECK", waiting.getExtras().getHistoryState());
        // In these beans, 1 is unread and 0 is read, as the wait below shows.
        assertEquals(1, waiting.getIsRead());
        clickRow(list, 14);
        Intent toTest = StandInServer.nextStarted(notices);
        assertEquals(SearchBluetoothActivity.class.getName(), toTest.getComponent().getClassName());
        assertEquals(3, toTest.getIntExtra("patient_case_inspect_history_id", 0));
        // The same row object is updated when the mark-read reply is handled, so the test polls it
        // rather than re-reading the adapter.
        StandInServer.idleUntil(() -> waiting.getIsRead() == 0);
        assertEquals(2, sp.getMsgCount());
        // A page of 20 returns all 16 notices at once. The noticeId check confirms that index 14
        // on the server is the same notice as row 14 in the app.
        JSONObject onServer = new JSONObject(s.send("/health-push-notice/notice/page", "{\"pageNum\":1,\"pageSize\":20,\"data\":{}}"))
                .getJSONObject("data").getJSONArray("list").getJSONObject(14);
        assertEquals(waiting.getNoticeId(), onServer.getLong("noticeId"));
        assertEquals(0, onServer.getInt("isRead"));

        // The diagnosed one: its report.
        clickRow(list, 15);
        // Row 15 is the diagnosed notice, which opens its PDF report by the path the server gave.
        Intent toReport = StandInServer.nextStarted(notices);
        assertEquals(PdfViewActivity.class.getName(), toReport.getComponent().getClassName());
        assertEquals("oss/report/1.pdf", toReport.getStringExtra(PdfViewActivity.PDF_PATH));
    }
}
