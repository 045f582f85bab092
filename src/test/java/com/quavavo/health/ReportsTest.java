package com.quavavo.health;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quavavo.health.activity.MainActivity;
import com.quavavo.health.activity.PdfViewActivity;
import com.quavavo.health.activity.SingleDetailActivity;
import com.quavavo.health.adapter.ReportAdapter;
import com.quavavo.health.bean.ReportItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static com.quavavo.health.StandInServer.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @Rule
    public StandInServer s = new StandInServer();

    /** The report tab's three lists, page by page and by patient name; rows open the PDF or the test. */
    @Test
    public void reportTabsPageAndFilterAndOpenRows() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        for (int n = 0; n < 16; n++) {
            s.server.diagnose(s.tested(3), "窦性心律", "陈主任");
        }
        s.tested(2);
        s.server.markInvalid(s.tested(2), "导联脱落");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(MainActivity.TAB_REPORT).select();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment reports = main.getSupportFragmentManager().findFragmentByTag("tab" + MainActivity.TAB_REPORT);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) reports.getView().findViewById(R.id.viewPager)).getAdapter();
        RecyclerView diagnosed = tabs.getItem(0).getView().findViewById(R.id.recyclerView);
        RecyclerView undiagnosed = tabs.getItem(1).getView().findViewById(R.id.recyclerView);
        RecyclerView invalid = tabs.getItem(2).getView().findViewById(R.id.recyclerView);

        // 17 diagnosed: a page of 15, the rest when the list is dragged to its end
        idleUntil(() -> rows(diagnosed).size() == 15 && rows(undiagnosed).size() == 1 && rows(invalid).size() == 1);
        dragUp(diagnosed);
        idleUntil(() -> rows(diagnosed).size() == 17);

        EditText name = reports.getView().findViewById(R.id.inputPatientName);
        name.setText("张");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idleUntil(() -> rows(diagnosed).size() == 1);
        assertEquals("张伟", rows(diagnosed).get(0).getPatientName());
        name.setText("");
        idleUntil(() -> rows(diagnosed).size() == 15);
        // the soft keyboard's search key searches as Enter does
        name.setText("张");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> rows(diagnosed).size() == 1);
        name.setText("");
        idleUntil(() -> rows(diagnosed).size() == 15);

        click(diagnosed);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(rows(diagnosed).get(0).getFilePath(), pdf.getStringExtra(PdfViewActivity.PDF_PATH));

        assertEquals("李娜", rows(undiagnosed).get(0).getPatientName());
        click(invalid);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("导联脱落", detail.getStringExtra(SingleDetailActivity.REMARK));
        assertTrue(detail.getIntExtra("medical_id", 0) > 0);
    }

    /** The report is downloaded from the file store, saved and shown; the popup shares it to WeChat or confirms it saved. */
    @Test
    public void pdfViewerDownloadsShowsAndShares() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewActivity.class)
                .putExtra(PdfViewActivity.PDF_PATH, "oss/report/1.pdf")
                .putExtra(PdfViewActivity.PDF_TYPE, "单导心电检测")
                .putExtra(PdfViewActivity.PATIENT_NAME, "张伟");
        PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class, intent).setup().get();
        // Saved, then handed to the PDFView replacement (PdfRenderer has no pdfium under Robolectric,
        // so no page shows here).
        File folder = new File(MyApplication.getRootDir(), "pdf");
        idleUntil(() -> folder.list() != null && folder.list().length == 1);
        File saved = folder.listFiles()[0];
        assertTrue(saved.getName().startsWith("张伟_"));
        try (okhttp3.Response served = new OkHttpClient().newCall(new Request.Builder()
                .url(s.server.getBaseUrl() + "/oss/report/1.pdf").build()).execute()) {
            assertArrayEquals(served.body().bytes(), Files.readAllBytes(saved.toPath()));
        }

        viewer.findViewById(R.id.share).performClick();
        ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        actions.getChildAt(1).performClick();
        assertEquals(viewer.getString(R.string.downloadSuccess), ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.share).performClick();
        actions.getChildAt(0).performClick();
        // WeChat is not installed here: the opensdk's sendReq refuses the request and logs why
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq failed")));
    }

    private static List<ReportItem.DataBean.ListBean> rows(RecyclerView list) {
        return ((ReportAdapter) list.getAdapter()).getData();
    }

    private static void click(RecyclerView list) {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /** A finger drags the list up slowly and lets go: it scrolls to its end and comes to rest. */
    private static void dragUp(RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 0, 0));
        for (int n = 1; n <= 40; n++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 1000, MotionEvent.ACTION_MOVE, 100, -n * 200, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 41 * 1000, MotionEvent.ACTION_UP, 100, -40 * 200, 0));
    }
}
