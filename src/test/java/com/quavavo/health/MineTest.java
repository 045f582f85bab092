package com.quavavo.health;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lzy.okgo.OkGo;
import com.quavavo.health.activity.ConditionActivity;
import com.quavavo.health.activity.DetectProjectActivity;
import com.quavavo.health.activity.DetectReportActivity;
import com.quavavo.health.activity.DoctorInfoActivity;
import com.quavavo.health.activity.EatMedicalActivity;
import com.quavavo.health.activity.LoginActivity;
import com.quavavo.health.activity.MainActivity;
import com.quavavo.health.activity.ModifyActivity;
import com.quavavo.health.activity.MyDeviceActivity;
import com.quavavo.health.activity.SelectPicActivity;
import com.quavavo.health.activity.ShowSignatureActivity;
import com.quavavo.health.activity.SignatureActivity;
import com.quavavo.health.activity.UserBackActivity;
import com.quavavo.health.bean.DoctorBean;
import com.quavavo.health.twelve.ECGTestActivity;
import com.quavavo.health.util.SPUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import static com.quavavo.health.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab and the screens it opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    @Rule
    public StandInServer s = new StandInServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** The doctor's name and company, the placeholder avatar (none uploaded), the case and report counts. */
    @Test
    public void mineTabShowsDoctorAndCounts() throws Exception {
        View mine = mineTab();
        assertEquals("南京鼓楼社区卫生服务中心", text(mine, R.id.hospital));
        idleUntil(() -> "3".equals(text(mine, R.id.currentPatientNum)));
        assertEquals("1", text(mine, R.id.currentDetectNum));
        // Glide's error picture once the empty head path has failed to load
        ImageView avatar = mine.findViewById(R.id.avatar);
        idleUntil(() -> avatar.getDrawable() != null);
        assertEquals(R.mipmap.patient_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    /** The doctor's profile, the version check and the signature answered after the screens are left: nothing fails. */
    @Test
    public void repliesAfterTheScreensAreLeftAreDropped() throws Exception {
        s.signIn(app);
        s.send("/health-facade-app/app/my/addSignature", "{\"signatureFileName\":\"s.png\",\"signatureFilePath\":\"oss/s.png\"}");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        StandInServer.idleUntilAnswered();
        CountDownLatch replies = StandInServer.holdRequests();
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(MainActivity.TAB_MINE).select();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.updateVersion).performClick();
        ActivityController<ShowSignatureActivity> signature = Robolectric.buildActivity(ShowSignatureActivity.class).setup();
        signature.pause().stop().destroy();
        home.pause().stop().destroy();
        replies.countDown();
        StandInServer.idleUntilAnswered();
    }

    /** Both calls of the tab meet an expired token at once: each refreshes it and is retried, no sign-out. */
    @Test
    public void expiredTokenMetByBothCallsIsRefreshedAndTheTabFillsIn() throws Exception {
        View mine = mineTab(7200);
        idleUntil(() -> "3".equals(text(mine, R.id.currentPatientNum)));
        StandInServer.idleUntilAnswered();
        assertFalse(main.isFinishing());
    }

    /** A new name (ModifyActivity) and picture (SelectPicActivity) reach the server with updateUser; logout opens login. */
    @Test
    public void doctorProfileNameAvatarAndLogout() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a picture in the gallery
        ContentValues inGallery = new ContentValues();
        inGallery.put(MediaStore.Images.Media.DISPLAY_NAME, "me.png");
        inGallery.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        inGallery.put(MediaStore.Images.Media.SIZE, 1);
        Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inGallery);
        File file;
        try (Cursor c = app.getContentResolver().query(picture, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        View mine = mineTab();

        mine.findViewById(R.id.enterPersonalInfoDetail).performClick();
        Intent toInfo = shadowOf(main).getNextStartedActivityForResult().intent;
        DoctorInfoActivity info = Robolectric.buildActivity(DoctorInfoActivity.class, toInfo).setup().get();
        info.findViewById(R.id.name).performClick();
        Activity modify = Robolectric.buildActivity(ModifyActivity.class, shadowOf(info).peekNextStartedActivity()).setup().get();
        ((EditText) modify.findViewById(R.id.content)).setText("李医生");
        modify.findViewById(R.id.commit).performClick();
        returnResult(info, modify);
        // the name alone reaches the server at once
        idleUntil(() -> "李医生".equals(me("userName")));
        StandInServer.idleUntilAnswered();
        info.findViewById(R.id.avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SelectPicActivity pick = Robolectric.buildActivity(SelectPicActivity.class, shadowOf(info).peekNextStartedActivity()).setup().get();
        GridView grid = (GridView) pick.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        idleUntil(() -> grid.getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        pick.findViewById(R.id.confirm).performClick();
        returnResult(info, pick);

        // updateUser answered: the profile goes back to the Mine tab, which then reloads it from the server
        idleUntil(() -> me("headPath").startsWith("oss/files/"));
        StandInServer.idleUntilAnswered();
        shadowOf(main).receiveResult(toInfo, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertEquals("李医生", text(mine, R.id.name));
        info.findViewById(R.id.back).performClick();
        idleUntil(() -> {
            mine.findViewById(R.id.enterPersonalInfoDetail).performClick();
            DoctorBean.DataBean shown = (DoctorBean.DataBean) shadowOf(main).peekNextStartedActivityForResult().intent.getSerializableExtra("doctor_info");
            return shown.getHeadPath().startsWith("oss/files/");
        });
        assertEquals("李医生", text(mine, R.id.name));

        Intent toInfoAgain = shadowOf(main).getNextStartedActivityForResult().intent;
        DoctorInfoActivity again = Robolectric.buildActivity(DoctorInfoActivity.class, toInfoAgain).setup().get();
        again.findViewById(R.id.quick).performClick();
        idleUntil(again::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SPUtil.getInstance(app).getAccessToken());
        shadowOf(main).receiveResult(toInfoAgain, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertTrue(main.isFinishing());
    }

    /** The server's version is this one, then a newer one whose download is offered; an apk not signed like this app is not kept. */
    @Test
    public void versionCheckOffersNewerDownload() throws Exception {
        View mine = mineTab();
        mine.findViewById(R.id.updateVersion).performClick();
        idleUntil(() -> app.getString(R.string.latestVersion).equals(ShadowToast.getTextOfLatestToast()));

        s.server.publishVersion("V1.1", 0, "not an apk".getBytes());
        mine.findViewById(R.id.updateVersion).performClick();
        idleUntil(() -> ShadowLog.getLogsForTag("MineFragment").stream().anyMatch(l -> l.msg.equals("apk signature mismatch")));
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.getApk), shadowOf(waiting).getMessage());
        idleUntil(() -> !waiting.isShowing());
        assertFalse(new File(MyApplication.getRootDir(), "apk/medcare-V1.1.apk").exists());
    }

    /** The stock of each test item; the detection reports screen with its back button. */
    @Test
    public void stockAndDetectionReports() throws Exception {
        s.signIn(app);
        Activity stock = Robolectric.buildActivity(DetectProjectActivity.class).setup().get();
        RecyclerView items = stock.findViewById(R.id.recyclerView);
        idleUntil(() -> items.getAdapter().getItemCount() == 2);
        View first = items.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("单导心电检测", text(first, R.id.detectType));
        assertEquals("50", text(first, R.id.totalNum));
        assertEquals("1", text(first, R.id.used));
        assertEquals("49", text(first, R.id.unused));

        Activity reports = Robolectric.buildActivity(DetectReportActivity.class).setup().get();
        RecyclerView diagnosed = reports.findViewById(R.id.recyclerView);
        idleUntil(() -> diagnosed.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, reports.findViewById(R.id.back).getVisibility());
        reports.findViewById(R.id.back).performClick();
        assertTrue(reports.isFinishing());
    }

    /** The saved devices are listed; one swiped away and deleted is dropped from the store. */
    @Test
    public void myDevicesSwipeOneAway() throws Exception {
        SPUtil.getInstance(app).setDeviceAddress(
                "{type:1,deviceType:'JL-S1',deviceTypeName:'单导',deviceAddress:'AA:BB:CC:00:00:01'}==="
                        + "{type:2,deviceType:'JL-M12',deviceTypeName:'十二导',deviceAddress:'AA:BB:CC:00:00:02'}");
        Activity devices = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        RecyclerView list = devices.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        for (int x = 280; x >= 0; x -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, x, 20, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_UP, 0, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((android.view.ViewGroup) row.findViewById(R.id.swipe_right)).getChildAt(0).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(SPUtil.getInstance(app).getDeviceAddress().contains("AA:BB:CC:00:00:02"));
        assertFalse(SPUtil.getInstance(app).getDeviceAddress().contains("AA:BB:CC:00:00:01"));
    }

    /** An empty pad is refused; a drawn signature is uploaded, saved to the account and shown again. */
    @Test
    public void signatureDrawnSavedAndShownAgain() throws Exception {
        s.signIn(app);
        ShowSignatureActivity show = Robolectric.buildActivity(ShowSignatureActivity.class).setup().get();
        show.findViewById(R.id.clear).performClick();
        Intent toSign = shadowOf(show).peekNextStartedActivity();
        SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class, toSign).setup().get();
        sign.findViewById(R.id.commit).performClick();
        assertEquals(sign.getString(R.string.signatureFirst), ShadowToast.getTextOfLatestToast());

        draw(sign);
        sign.findViewById(R.id.commit).performClick();
        idleUntil(sign::isFinishing);
        returnResult(show, sign);
        assertTrue(shadowOf(sign).getResultIntent().getStringExtra("imgPath").endsWith(".png"));

        ShowSignatureActivity shownAgain = Robolectric.buildActivity(ShowSignatureActivity.class).setup().get();
        ImageView img = shownAgain.findViewById(R.id.img);
        idleUntil(() -> img.getDrawable() != null);
    }

    /** A signature sent after the token has run out is refused by the server: the screen stays, its dialog closes. */
    @Test
    public void signatureRefusedForAnExpiredTokenLeavesTheScreenUsable() throws Exception {
        s.signIn(app);
        s.server.skipTime(7200);
        SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        draw(sign);
        sign.findViewById(R.id.commit).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sign.isFinishing());
    }

    /** An empty or malformed phone is refused on the screen; a good one sends the remark to the server. */
    @Test
    public void feedbackSentOrRefusedOnScreen() throws Exception {
        s.signIn(app);
        Activity back = Robolectric.buildActivity(UserBackActivity.class).setup().get();
        EditText phone = back.findViewById(R.id.phoneNum);
        ((EditText) back.findViewById(R.id.suggestContent)).setText("报告字体太小");
        back.findViewById(R.id.commit).performClick();
        assertEquals(back.getString(R.string.inputPhoneNum), ShadowToast.getTextOfLatestToast());
        phone.setText("1381234");
        back.findViewById(R.id.commit).performClick();
        assertEquals(back.getString(R.string.wrongPhoneFormat), ShadowToast.getTextOfLatestToast());
        assertNull(s.server.lastFeedback("1381234"));

        phone.setText("13812345678");
        back.findViewById(R.id.commit).performClick();
        idleUntil(back::isFinishing);
        assertEquals(back.getString(R.string.userBackTips), ShadowToast.getTextOfLatestToast());
        assertEquals("报告字体太小", s.server.lastFeedback("13812345678"));
    }

    /**
     * Nothing in the app starts EatMedicalActivity; from it the condition screen opens
     * the twelve-lead test for any type but 1 (single lead), which goes nowhere.
     */
    @Test
    public void medicationConditionTwelveLead() {
        Activity eat = Robolectric.buildActivity(EatMedicalActivity.class,
                new Intent(app, EatMedicalActivity.class).putExtra("detect_device_type", 2)).setup().get();
        eat.findViewById(R.id.condition).performClick();
        Intent toCondition = shadowOf(eat).getNextStartedActivity();
        assertEquals(2, toCondition.getIntExtra("detect_device_type", 0));
        Activity condition = Robolectric.buildActivity(ConditionActivity.class, toCondition).setup().get();
        condition.findViewById(R.id.commit).performClick();
        assertEquals(ECGTestActivity.class.getName(), shadowOf(condition).getNextStartedActivity().getComponent().getClassName());

        Activity single = Robolectric.buildActivity(ConditionActivity.class,
                new Intent(app, ConditionActivity.class).putExtra("detect_device_type", 1)).setup().get();
        single.findViewById(R.id.commit).performClick();
        assertNull(shadowOf(single).getNextStartedActivity());
    }

    /** Signs in, opens the main screen on the Mine tab and waits for the doctor's name. */
    private View mineTab() throws Exception {
        return mineTab(0);
    }

    /** Signs in and opens the app, whose token then runs out after {@code expiresIn} s, and then the Mine tab. */
    private View mineTab(long expiresIn) throws Exception {
        s.signIn(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInServer.idleUntilAnswered();
        s.server.skipTime(expiresIn);
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(MainActivity.TAB_MINE).select();
        // Only the tab's fragment is made (its view sends both calls), without running the looper;
        // the calls are all answered before any reply is handled, so each meets an expired token.
        main.getSupportFragmentManager().executePendingTransactions();
        while (OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() > 0) {
            Thread.sleep(20);
        }
        Fragment mine = main.getSupportFragmentManager().findFragmentByTag("tab" + MainActivity.TAB_MINE);
        idleUntil(() -> "王医生".equals(text(mine.getView(), R.id.name)));
        return mine.getView();
    }

    /** A field of the signed-in doctor's profile, as the server holds it. */
    private String me(String field) {
        try {
            return JsonParser.parseString(s.get("/health-facade-app/app/my/currentUser")).getAsJsonObject()
                    .getAsJsonObject("data").get(field).getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A stroke across the signature pad, as a finger draws it. */
    private static void draw(SignatureActivity sign) {
        View pad = sign.findViewById(R.id.signature);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 30, 0));
    }

    /** The screen {@code from} has finished: its result goes back to {@code to}, as for the request that opened it. */
    private static void returnResult(Activity to, Activity from) {
        ShadowActivity shadow = shadowOf(from);
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadow.getResultCode(), shadow.getResultIntent());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
