/*
 * Drives the case detail screen and the result screen against the StandInServer rule. takeEcg
 * changes server state behind the screens by uploading a generated picture and linking it to a
 * test with addEcg. The main test opens a done case from the main list, clicks its test rows, and
 * checks which screen each test state leads to, including a test taken elsewhere after the list
 * was loaded. The second test opens one result with the case data and the uploaded picture.
 */
package com.quavavo.health.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.quavavo.health.R;
import com.quavavo.health.StandInServer;
import com.quavavo.health.adapter.OutPatientAdapter;
import com.quavavo.health.bean.OutpatientBean;
import com.quavavo.health.twelve.ECGTestActivity;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Case detail and the result of one test. */
@RunWith(RobolectricTestRunner.class)
public class OutPatientDetailActivityTest {
    @Rule
    public StandInServer s = new StandInServer();

    /** The ECG of a test is taken: its picture uploaded, then addEcg; returns the picture's path. */
    private String takeEcg(int inspectHistoryId) throws Exception {
        // A 40 by 20 RGB image is encoded as PNG in memory; its 2:1 ratio is checked later on the
        // result screen.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // The image is sent as a multipart form with a single "files" part.
        String reply = s.send("/health-facade-file/file/company/uploadFiles", new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("files", "ecg.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray()))
                .build());
        // The stored path is read from the first entry of data.fileUrls.
        String path = new JSONObject(reply).getJSONObject("data").getJSONArray("fileUrls").getJSONObject(0).getString("url");
        // addEcg links the uploaded file, with fileType 3, to the given test, which marks that
        // test as taken on the server.
        s.send("/health-facade-app/app/patient/inspect/addEcg", "{\"ecgInfo\":{\"patientCaseInspectHistoryId\":" + inspectHistoryId
                + "},\"ecgFile\":[{\"fileType\":3,\"fileName\":\"ecg.png\",\"filePath\":\"" + path + "\"}]}");
        return path;
    }

    private static void clickRow(RecyclerView list, int position) {
        // Row 0 of the list is the case header.
        list.scrollToPosition(position + 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position + 1).itemView.performClick();
    }

    @Test
    public void showsTheCaseAndItsTestsAndOpensWhatEachTestStateAllows() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRecyclerView cases = main.findViewById(R.id.recyclerView);
        List<OutpatientBean.DataBean.ListBean> caseRows = ((OutPatientAdapter) cases.getOriginAdapter()).getData();
        // Three rows means all seeded cases are in the adapter's data.
        StandInServer.idleUntil(() -> caseRows.size() == 3);
        // Seeded case 1 (张伟) is done: its row opens the detail.
        int row = 0;
        // The case is found by its id, not by position; the loop throws once it runs past the list
        // if the id is missing.
        while (caseRows.get(row).getPatientCaseHistoryId() != 1) {
            row++;
        }
        // The row sits inside the swipe-menu frame.
        View caseRow = cases.findViewHolderForAdapterPosition(row).itemView;
        ((ViewGroup) caseRow.findViewById(R.id.swipe_content)).getChildAt(0).performClick();
        Intent toDetail = StandInServer.nextStarted(main);
        assertEquals(OutPatientDetailActivity.class.getName(), toDetail.getComponent().getClassName());

        OutPatientDetailActivity detail = Robolectric.buildActivity(OutPatientDetailActivity.class, toDetail).setup().get();
        RecyclerView tests = detail.findViewById(R.id.recyclerView);
        // The wait covers both the test list and the header name, so the assertions below do not
        // run before either is filled.
        StandInServer.idleUntil(() -> tests.getAdapter().getItemCount() == 3
                && ((TextView) detail.findViewById(R.id.name)).getText().length() > 0);
        assertEquals("张伟", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("172", ((TextView) detail.findViewById(R.id.height)).getText().toString());
        assertEquals("胸闷心悸一周", ((TextView) detail.findViewById(R.id.mainAsk)).getText().toString());

        // Test 2 (twelve-lead) is still to be done: after decideState and decideItem, its screen.
        clickRow(tests, 1);
        Intent toTest = StandInServer.nextStarted(detail);
        assertEquals(ECGTestActivity.class.getName(), toTest.getComponent().getClassName());
        // Test 2 opens the twelve-lead screen, carrying its inspect history id.
        assertEquals(2, toTest.getIntExtra("patient_case_inspect_history_id", 0));
        // Test 1 is diagnosed: its report.
        clickRow(tests, 0);
        Intent toPdf = StandInServer.nextStarted(detail);
        assertEquals(PdfViewActivity.class.getName(), toPdf.getComponent().getClassName());
        // A diagnosed test opens its report file path in the PDF screen.
        assertEquals("oss/report/1.pdf", toPdf.getStringExtra("pdf_path"));

        // Meanwhile test 2 has been taken elsewhere: its row (still shown as to be done) now says so
        // through showDialog(1) of BaseActivity; "yes" goes to the main screen's report tab.
        takeEcg(2);
        clickRow(tests, 1);
        StandInServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is the stepOne string.
        assertEquals(detail.getString(R.string.stepOne), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), StandInServer.nextStarted(detail).getComponent().getClassName());

        // Opened again, the taken test shows its result.
        OutPatientDetailActivity again = Robolectric.buildActivity(OutPatientDetailActivity.class, toDetail).setup().get();
        RecyclerView tests2 = again.findViewById(R.id.recyclerView);
        StandInServer.idleUntil(() -> tests2.getAdapter().getItemCount() == 3);
        clickRow(tests2, 1);
        Intent toResult = StandInServer.nextStarted(again);
        assertEquals(SingleDetailActivity.class.getName(), toResult.getComponent().getClassName());
        // The result screen gets medical_id 1.
        assertEquals(1, toResult.getIntExtra("medical_id", 0));
    }

    @Test
    public void oneResultShowsTheCaseDataAndThePicture() throws Exception {
        s.signIn(RuntimeEnvironment.getApplication());
        // Seeded test 3 of case 2 (李娜) is taken; the case detail opens its result with these.
        String picture = takeEcg(3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleDetailActivity.class)
                .putExtra("detect_time", "2024-05-07 10:20:00")
                .putExtra("img_path", picture)
                .putExtra("medical_id", 2);
        // The name and height come from a request for case 2, while the time and the picture path
        // come from the extras.
        SingleDetailActivity result = Robolectric.buildActivity(SingleDetailActivity.class, intent).setup().get();
        ImageView photo = result.findViewById(R.id.img);
        StandInServer.idleUntil(() -> ((TextView) result.findViewById(R.id.name)).getText().length() > 0
                && photo.getDrawable() != null);
        assertEquals("李娜", ((TextView) result.findViewById(R.id.name)).getText().toString());
        assertEquals("160", ((TextView) result.findViewById(R.id.height)).getText().toString());
        assertEquals("2024-05-07 10:20:00", ((TextView) result.findViewById(R.id.detectTime)).getText().toString());
        // The 40 x 20 picture, fitted to the view.
        assertEquals(photo.getDrawable().getIntrinsicWidth(), 2 * photo.getDrawable().getIntrinsicHeight());

        // tapped: the picture zoomed in a dialog
        photo.performClick();
        // The zoom dialog's PhotoView loads the same picture on its own, so the test waits for its
        // drawable as well.
        PhotoView zoomed = ShadowDialog.getLatestDialog().findViewById(R.id.photoView);
        StandInServer.idleUntil(() -> zoomed.getDrawable() != null);
    }
}
