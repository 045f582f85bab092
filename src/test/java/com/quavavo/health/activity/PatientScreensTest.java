/*
 * Tests the patient screens on top of the StandInServer rule: searching the patient tab, viewing
 * and editing a patient, adding a patient with its validation, and scanning an ID card. Results
 * are passed back by hand with receiveResult, in the same order as on a device: edit or add
 * screen, then details screen, then main screen. The checks read the server's stored patients
 * through its HTTP endpoints, so a form that looks right but is not saved would still fail.
 */
package com.quavavo.health.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavo.health.R;
import com.quavavo.health.StandInServer;
import com.quavavo.health.adapter.DetectSetp1Adapter;
import com.quavavo.health.bean.DetectStep1Item;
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

/** The patient tab, one patient's details, adding and editing a patient, scanning an ID card. */
@RunWith(RobolectricTestRunner.class)
public class PatientScreensTest {
    @Rule
    public StandInServer s = new StandInServer();

    /**
     * openPatientTab sets these three fields, and the first two tests use them.
     */
    private MainActivity main;
    private View tab;
    private List<DetectStep1Item.DataBean.ListBean> rows;

    /** The main screen on its patient tab, the seeded patients listed. */
    private void openPatientTab() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(MainActivity.TAB_PATIENT).select();
        shadowOf(Looper.getMainLooper()).idle();
        tab = main.getSupportFragmentManager().findFragmentByTag("tab" + MainActivity.TAB_PATIENT).getView();
        // The adapter's own list is kept, so later waits see searches and reloads replace its
        // contents.
        rows = ((DetectSetp1Adapter) ((SwipeRecyclerView) tab.findViewById(R.id.recyclerView)).getOriginAdapter()).getData();
        // Three rows means all seeded patients are listed.
        StandInServer.idleUntil(() -> rows.size() == 3);
    }

    /**
     * Reads a TextView's text; it throws a ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void searchesViewsAndEditsAPatient() throws Exception {
        openPatientTab();
        EditText name = tab.findViewById(R.id.inputPatientName);
        name.setText("李");
        // The search runs on the Enter key, and the "李" filter leaves a single row.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StandInServer.idleUntil(() -> rows.size() == 1);
        ((SwipeRecyclerView) tab.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent toShow = StandInServer.nextStarted(main);

        ShowPatientActivity show = Robolectric.buildActivity(ShowPatientActivity.class, toShow).setup().get();
        // The details arrive in a reply, so the test waits for the name before checking the
        // fields.
        StandInServer.idleUntil(() -> text(show, R.id.name).length() > 0);
        assertEquals("李娜", text(show, R.id.name));
        assertEquals("13900002222", text(show, R.id.phoneNum));
        assertEquals("江苏省南京市玄武区", text(show, R.id.zone));

        // Modify: the form comes filled; a new phone number is saved and handed back.
        show.findViewById(R.id.commit).performClick();
        Intent toEdit = StandInServer.nextStarted(show);
        AddPatientActivity edit = Robolectric.buildActivity(AddPatientActivity.class, toEdit).setup().get();
        StandInServer.idleUntil(() -> text(edit, R.id.name).length() > 0);
        // The edit form is filled from the server, birth date included.
        assertEquals("1975-11-02", text(edit, R.id.birth));
        ((EditText) edit.findViewById(R.id.phoneNum)).setText("13911112222");
        edit.findViewById(R.id.commit).performClick();
        StandInServer.idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent edited = shadowOf(edit).getResultIntent();
        // The result carries the row position 0 and the edited patient's id 2, so the tab can
        // update that one row.
        assertEquals(0, edited.getIntExtra("position", -1));
        assertEquals(2, ((DetectStep1Item.DataBean.ListBean) edited.getSerializableExtra("patient_info")).getId());
        // Reading patient 2 back shows that the phone number changed and the name did not.
        JSONObject saved = new JSONObject(s.get("/health-facade-app/app/patientInfo/get?userId=2")).getJSONObject("data");
        assertEquals("13911112222", saved.getString("mobile"));
        assertEquals("李娜", saved.getString("patientName"));

        // The details screen hands the result on to the patient tab.
        shadowOf(show).receiveResult(toEdit, Activity.RESULT_OK, edited);
        assertTrue(show.isFinishing());
        assertEquals(2, ((DetectStep1Item.DataBean.ListBean) shadowOf(show).getResultIntent().getSerializableExtra("patient_info")).getId());
        // Delivering the result to the main screen should not throw; nothing else is checked after
        // it.
        shadowOf(main).receiveResult(toShow, Activity.RESULT_OK, shadowOf(show).getResultIntent());
    }

    @Test
    public void addsAPatientOnceNameAndPhoneAreRight() throws Exception {
        openPatientTab();
        tab.findViewById(R.id.addPatient).performClick();
        Intent toAdd = StandInServer.nextStarted(main);
        AddPatientActivity add = Robolectric.buildActivity(AddPatientActivity.class, toAdd).setup().get();

        // An empty name is rejected first, with the patientNameNotNull toast.
        add.findViewById(R.id.commit).performClick();
        assertEquals(add.getString(R.string.patientNameNotNull), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.name)).setText("赵磊");
        add.findViewById(R.id.male).performClick();
        add.findViewById(R.id.birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 3 is April and the field reads 1982-04-09.
        picker.updateDate(1982, 3, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1982-04-09", text(add, R.id.birth));
        ((EditText) add.findViewById(R.id.phoneNum)).setText("1370000");
        add.findViewById(R.id.commit).performClick();
        assertEquals(add.getString(R.string.wrongPhoneFormat), ShadowToast.getTextOfLatestToast());
        assertEquals(3, new JSONObject(s.send("/health-facade-app/app/patientInfo/page", "{\"pageNum\":1,\"data\":{}}"))
                .getJSONObject("data").getInt("total"));

        ((EditText) add.findViewById(R.id.phoneNum)).setText("13700001234");
        add.findViewById(R.id.commit).performClick();
        StandInServer.idleUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The main screen hands the result to the patient tab, which lists the new patient.
        shadowOf(main).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // After the result comes back, the tab reloads and lists four patients.
        StandInServer.idleUntil(() -> rows.size() == 4);
        JSONObject added = new JSONObject(s.send("/health-facade-app/app/patientInfo/page",
                "{\"pageNum\":1,\"data\":{\"patientName\":\"赵磊\"}}")).getJSONObject("data").getJSONArray("list").getJSONObject(0);
        // Clicking the male button is stored as the sex string checked here.
        assertEquals("男", added.getString("sexStr"));
        assertEquals("13700001234", added.getString("mobile"));
    }

    /**
     * As far as Robolectric's camera goes: the preview frame reaches the OCR stand-in, which reads
     * nothing. The result the OCR engine would post to the screen's handler is posted by the test;
     * from there on the app's own code fills the form.
     */
    @Test
    public void scansAnIdCardIntoTheForm() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        // Camera permission is granted up front so the scan screen opens the camera rather than
        // asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddPatientActivity add = Robolectric.buildActivity(AddPatientActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddPatientActivity.class)).setup().get();
        add.findViewById(R.id.scanIdCard).performClick();
        Intent toScan = StandInServer.nextStarted(add);
        assertEquals(ScanIdCardActivity.class.getName(), toScan.getComponent().getClassName());

        ScanIdCardActivity scan = Robolectric.buildActivity(ScanIdCardActivity.class, toScan).setup().get();
        SurfaceHolder holder = ((SurfaceView) scan.findViewById(R.id.mSurfaceView)).getHolder();
        // Every registered surface callback is called, first created and then changed to 1080 by
        // 1920, which starts the camera preview.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) scan.findViewById(R.id.mSurfaceView)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
        Camera camera = scan.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        StandInServer.idleUntil(() -> shadowOf(camera).hasRequestedAutoFocus());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame has width * height * 3 / 2 bytes, the size of a YUV 4:2:0 preview frame.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        // Message what 2 carries the result as a JSON string under "OCRResult".
        scan.ocrHandler.obtainMessage(2, new Intent().putExtra("OCRResult",
                "{\"name\":\"孙悦\",\"num\":\"320102199203041234\"}")).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // Handling the result finishes the scan screen and releases the camera.
        assertTrue(scan.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        // The scan screen's result code and intent are passed to the add screen, which fills its
        // name and ID number from them.
        shadowOf(add).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("孙悦", text(add, R.id.name));
        assertEquals("320102199203041234", text(add, R.id.idCard));
    }
}
