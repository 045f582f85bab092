/*
 * Drives the case-data flow through real screens against the StandInServer rule, then checks the
 * server's stored state through its HTTP endpoints. The first test walks the single-lead path:
 * choose a patient in step 1, enter height, weight and tags in step 2, and read back the case that
 * was created. The second creates a case directly with requests, chooses a test item on the item
 * screen, submits, and looks for the waiting test. The third only checks that the item list still
 * loads after the server clock passes the token's lifetime.
 */
package com.quavavo.health.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavavo.health.R;
import com.quavavo.health.StandInServer;
import com.quavavo.health.adapter.DetectSetp1Adapter;
import com.quavavo.health.bean.DetectStep1Item;
import com.quavavo.health.bean.DetectTypes;
import com.quavavo.health.view.FlowLayout;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entering the case data of a test, and choosing the tests of a case. */
@RunWith(RobolectricTestRunner.class)
public class CaseDataTest {
    private static final String APP = "/health-facade-app/app";

    @Rule
    public StandInServer s = new StandInServer();

    @Test
    public void singleLeadTestTakesThePatientAndCaseDataWithTagsAndCreatesTheCase() throws Exception {
        // Signing in first stores a token, so every request made by the screens below is
        // authorised.
        s.signIn(RuntimeEnvironment.getApplication());
        // The detect tab's single-lead button opens step 1 with its item from checkItems.
        DetectTypes.DataBean single = new Gson().fromJson(s.get(APP + "/inspect/checkItems"), DetectTypes.class).getData().get(0);
        assertEquals("JL-S1", single.getInspectDeviceCode());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectStep1Activity.class)
                .putExtra("detect_device_type", 1).putExtra("detect_device_data", single);
        // setup() runs the activity through create, start and resume, which starts loading the
        // patient list.
        DetectStep1Activity step1 = Robolectric.buildActivity(DetectStep1Activity.class, intent).setup().get();
        SwipeRecyclerView patients = step1.findViewById(R.id.recyclerView);
        // The adapter's own data list is read, so the wait below sees rows as the reply is bound.
        List<DetectStep1Item.DataBean.ListBean> rows = ((DetectSetp1Adapter) patients.getOriginAdapter()).getData();
        // There are three seeded patients, so three rows means the whole first page has arrived.
        StandInServer.idleUntil(() -> rows.size() == 3);
        int row = 0;
        // The row is looked up by name because its position depends on the reply's order; if the
        // name is missing, get() throws once the index runs past the list.
        while (!"李娜".equals(rows.get(row).getPatientName())) {
            row++;
        }
        patients.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The intent that step 1 started is built into step 2 below, carrying the chosen patient.
        Intent toStep2 = StandInServer.nextStarted(step1);

        DetectStep2Activity step2 = Robolectric.buildActivity(DetectStep2Activity.class, toStep2).setup().get();
        assertEquals("李娜", ((TextView) step2.findViewById(R.id.name)).getText().toString());
        step2.findViewById(R.id.nextStep).performClick();
        // With height still empty, the heightNotNull toast shows and the screen does not go on.
        assertEquals(step2.getString(R.string.heightNotNull), ShadowToast.getTextOfLatestToast());
        ((EditText) step2.findViewById(R.id.height)).setText("160");
        ((EditText) step2.findViewById(R.id.weight)).setText("55");
        // Tags from assets/default.json fill the complaint and history in the order picked.
        FlowLayout asks = step2.findViewById(R.id.mainAskTabs);
        assertEquals("胸闷", ((TextView) asks.getChildAt(0)).getText().toString());
        // Tags join in the order they are tapped, not in layout order: tapping child 2 and then
        // child 0 gives "child2,child0", which is the expected "心悸,胸闷".
        asks.getChildAt(2).performClick();
        asks.getChildAt(0).performClick();
        ((ViewGroup) step2.findViewById(R.id.medicalHistoryTabs2)).getChildAt(1).performClick();
        assertEquals("心悸,胸闷", ((TextView) step2.findViewById(R.id.mainAsk)).getText().toString());
        assertEquals("高血压", ((TextView) step2.findViewById(R.id.medicalHistory)).getText().toString());
        step2.findViewById(R.id.nextStep).performClick();

        Intent toSearch = StandInServer.nextStarted(step2);
        assertEquals(SearchBluetoothActivity.class.getName(), toSearch.getComponent().getClassName());
        // The id defaults to 0 if the extra is missing; decideState is then asked about that id,
        // and 0 is expected in its data.
        int testId = toSearch.getIntExtra(DetectStep2Activity.PATIENT_CASE_INSPECT_HISTORY_ID, 0);
        assertEquals(0, new JSONObject(s.get(APP + "/inspect/decideState?inspectHistoryId=" + testId)).getInt("data"));
        // The new case (after the 3 seeded ones) holds the data entered.
        JSONObject made = new JSONObject(s.get(APP + "/inspect/case/getInspectInfo?id=4")).getJSONObject("data");
        assertEquals("李娜", made.getString("patientName"));
        assertEquals("心悸,胸闷", made.getString("caseTitle"));
        // Height is sent as 160, the value typed into the form, and read back as an int.
        assertEquals(160, made.getInt("height"));
    }

    @Test
    public void theChosenTestItemsSubmitTheCase() throws Exception {
        // This test builds its case with direct requests, so only the item-choosing screen is
        // driven.
        s.signIn(RuntimeEnvironment.getApplication());
        // A case of quick reception with its patient (张伟) and case data entered.
        int caseId = new JSONObject(s.send(APP + "/inspect/case/quickInspect", "{}")).getInt("data");
        // Patient 1 is attached to the new case, and it is this patient's name that the
        // waiting-list query filters on at the end.
        s.send(APP + "/inspect/case/addPatientInfo", "{\"id\":1,\"patientCaseHistoryId\":" + caseId + "}");
        s.send(APP + "/inspect/case/addInspectCase", "{\"patientCaseHistoryId\":" + caseId + ",\"caseTitle\":\"胸痛\",\"height\":172,\"weight\":70,\"pastHistory\":\"无\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectInfoActivity.class).putExtra("medical_id", caseId);
        DetectInfoActivity items = Robolectric.buildActivity(DetectInfoActivity.class, intent).setup().get();
        RecyclerView list = items.findViewById(R.id.recyclerView);
        // Two test items are offered, so the clicks below can reach adapter positions 0 and 1.
        StandInServer.idleUntil(() -> list.getAdapter().getItemCount() == 2);

        items.findViewById(R.id.completePending).performClick();
        // Submitting with nothing ticked shows only the selectDetectProject toast.
        assertEquals(items.getString(R.string.selectDetectProject), ShadowToast.getTextOfLatestToast());
        // The twelve-lead item, then submit: a dialog; "yes" goes back done.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ck).performClick();
        items.findViewById(R.id.completePending).performClick();
        // the progress dialog of the request shows first; the question comes with the reply
        StandInServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StandInServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), items.getString(R.string.yes)) != null);
        View yes = StandInServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), items.getString(R.string.yes));
        yes.performClick();
        // The screen finishes with RESULT_OK, which tells the screen that opened it that the case
        // was submitted.
        assertTrue(items.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(items).getResultCode());

        // The case now waits for its twelve-lead test.
        JSONObject waiting = new JSONObject(s.send(APP + "/inspect/case/pageWaitCheck", "{\"pageNum\":1,\"data\":{\"patientName\":\"张伟\"}}"))
                .getJSONObject("data");
        // The flag is OR-ed over every row, so one match anywhere in the page is enough; a row
        // matches only if it has both this case's id and the twelve-lead device code.
        boolean found = false;
        for (int i = 0; i < waiting.getJSONArray("list").length(); i++) {
            JSONObject test = waiting.getJSONArray("list").getJSONObject(i);
            found |= test.getInt("patientCaseHistoryId") == caseId && "JL-M12".equals(test.getString("inspectDeviceCode"));
        }
        assertTrue(found);
    }

    @Test
    public void anExpiredTokenMeetingTheItemsIsRefreshedAndTheItemsStillCome() throws Exception {
        // The token is stored at sign-in, and the server clock is then moved 7200 seconds, the
        // token lifetime used in LoginActivityTest.
        s.signIn(RuntimeEnvironment.getApplication());
        s.server.skipTime(7200);
        // Seeded case 3 is opened; its two items arrive only if the expired token is refreshed and
        // the request is retried.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectInfoActivity.class).putExtra("medical_id", 3);
        DetectInfoActivity items = Robolectric.buildActivity(DetectInfoActivity.class, intent).setup().get();
        RecyclerView list = items.findViewById(R.id.recyclerView);
        // The only check here is that the two items arrive.
        StandInServer.idleUntil(() -> list.getAdapter().getItemCount() == 2);
    }
}
