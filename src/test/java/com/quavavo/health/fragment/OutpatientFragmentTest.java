package com.quavavo.health.fragment;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavo.health.R;
import com.quavavo.health.StandInServer;
import com.quavavo.health.activity.DetectInfoActivity;
import com.quavavo.health.activity.DetectStep1Activity;
import com.quavavo.health.activity.DetectStep2Activity;
import com.quavavo.health.activity.MainActivity;
import com.quavavo.health.adapter.DetectSetp1Adapter;
import com.quavavo.health.adapter.OutPatientAdapter;
import com.quavavo.health.bean.DetectStep1Item;
import com.quavavo.health.bean.OutpatientBean;
import com.yanzhenjie.recyclerview.SwipeMenuLayout;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutpatientFragmentTest {
    private static final String CASE_INFO = "/health-facade-app/app/inspect/case/getInspectInfo?id=";

    @Rule
    public StandInServer s = new StandInServer();

    @Test
    public void listsCasesPageByPageSearchesByNameAndSwipeDeletesADraft() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        // 16 new drafts besides the 3 seeded cases: two pages of 15.
        for (int i = 0; i < 16; i++) {
            s.send("/health-facade-app/app/inspect/case/quickInspect", "{}");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRecyclerView list = main.findViewById(R.id.recyclerView);
        List<OutpatientBean.DataBean.ListBean> rows = ((OutPatientAdapter) list.getOriginAdapter()).getData();
        StandInServer.idleUntil(() -> rows.size() == 15);

        list.smoothScrollToPosition(14);
        StandInServer.idleUntil(() -> rows.size() == 19);

        // Search: the name, then Enter.
        EditText name = main.findViewById(R.id.inputPatientName);
        name.setText("张伟");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StandInServer.idleUntil(() -> rows.size() == 1);
        assertEquals("张伟", rows.get(0).getPatientName());

        // Clearing the field lists all again; the newest row is a draft: open its menu, delete.
        name.setText("");
        StandInServer.idleUntil(() -> rows.size() == 15);
        int draftId = rows.get(0).getPatientCaseHistoryId();
        assertEquals(0, rows.get(0).getCaseState());
        list.smoothOpenRightMenu(0);
        SwipeMenuLayout row = (SwipeMenuLayout) list.findViewHolderForAdapterPosition(0).itemView;
        ((ViewGroup) row.findViewById(R.id.swipe_right)).getChildAt(0).performClick();
        StandInServer.idleUntil(() -> rows.size() == 15 && rows.get(0).getPatientCaseHistoryId() != draftId);
        assertEquals(4004, new JSONObject(s.get(CASE_INFO + draftId)).getInt("code"));
    }

    @Test
    public void quickReceptionMakesACasePicksItsPatientAndEntersTheCaseData() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.addPatient).performClick();
        Intent toStep1 = StandInServer.nextStarted(main);
        assertEquals(DetectStep1Activity.class.getName(), toStep1.getComponent().getClassName());
        int caseId = toStep1.getIntExtra("medical_id", 0);
        assertEquals(2000, new JSONObject(s.get(CASE_INFO + caseId)).getInt("code"));

        // Step 1: the patients; picking 王芳 enters her into the case.
        DetectStep1Activity step1 = Robolectric.buildActivity(DetectStep1Activity.class, toStep1).setup().get();
        SwipeRecyclerView patients = step1.findViewById(R.id.recyclerView);
        List<DetectStep1Item.DataBean.ListBean> rows = ((DetectSetp1Adapter) patients.getOriginAdapter()).getData();
        StandInServer.idleUntil(() -> rows.size() == 3);
        int row = 0;
        while (!"王芳".equals(rows.get(row).getPatientName())) {
            row++;
        }
        patients.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent toStep2 = StandInServer.nextStarted(step1);
        assertEquals(DetectStep2Activity.class.getName(), toStep2.getComponent().getClassName());
        assertEquals("王芳", new JSONObject(s.get(CASE_INFO + caseId)).getJSONObject("data").getString("patientName"));

        // Step 2 (type 4): the case data goes into the case, then the test items are chosen.
        DetectStep2Activity step2 = Robolectric.buildActivity(DetectStep2Activity.class, toStep2).setup().get();
        StandInServer.idleUntil(() -> ((TextView) step2.findViewById(R.id.name)).getText().length() > 0);
        ((EditText) step2.findViewById(R.id.height)).setText("163");
        ((EditText) step2.findViewById(R.id.weight)).setText("52");
        ((EditText) step2.findViewById(R.id.mainAsk)).setText("心悸两天");
        ((EditText) step2.findViewById(R.id.medicalHistory)).setText("无");
        step2.findViewById(R.id.nextStep).performClick();
        Intent toItems = StandInServer.nextStarted(step2);
        assertEquals(DetectInfoActivity.class.getName(), toItems.getComponent().getClassName());
        assertEquals(caseId, toItems.getIntExtra("medical_id", 0));
        JSONObject data = new JSONObject(s.get(CASE_INFO + caseId)).getJSONObject("data");
        assertEquals(163, data.getInt("height"));
        assertEquals("心悸两天", data.getString("caseTitle"));
    }

    /** Quick reception answered after the app is left: no case screen opens, nothing fails. */
    @Test
    public void quickReceptionAnsweredAfterLeavingOpensNothing() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        StandInServer.idleUntilAnswered();
        CountDownLatch reply = StandInServer.holdRequests();
        home.get().findViewById(R.id.addPatient).performClick();
        home.pause().stop().destroy();
        reply.countDown();
        StandInServer.idleUntilAnswered();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }
}
