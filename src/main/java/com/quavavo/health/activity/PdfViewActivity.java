/*
 * Downloads a PDF report, saves it locally, displays it and offers a share menu. onCreate reads
 * the path, title and patient name from the intent, fills the popup, requests permissions and
 * starts the download. When the server answers with code 200, the bytes are written to a new file
 * under the app root directory, and that file is loaded into the PDFView. The share button opens
 * the popup: its first item shares the remote address, and its second only shows a toast once a
 * local copy exists. Requests are tagged with the activity so onDestroy can cancel them.
 */
package com.quavavo.health.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.quavavo.health.MyApplication;
import com.quavavo.health.R;
import com.quavavo.health.ui.ActionItem;
import com.quavavo.health.ui.TitlePopup;
import com.quavavo.health.util.LogUtil;
import com.quavavo.health.util.PublicUtil;
import com.quavavo.health.util.WxShareUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

public class PdfViewActivity extends BaseActivity implements View.OnClickListener,OnLoadCompleteListener, OnPageChangeListener, OnPageErrorListener,TitlePopup.OnItemOnClickListener {
    public static final String TAG = PdfViewActivity.class.getSimpleName();
    /**
     * PDF_PATH is a path appended to the fixed download base address. PDF_TYPE becomes mTitle,
     * which forms part of the share text.
     */
    public static final String PDF_PATH = "pdf_path";
    public static final String PDF_TYPE = "pdf_type";
    public static final String PATIENT_NAME = "patient_name";
    private PDFView mPdfView;
    /**
     * Last page reported by onPageChanged. displayFromFile passes it as the default page; it
     * starts at 0.
     */
    private int pageNumber;
    /**
     * Absolute path of the written local copy. It stays null until a download is written
     * successfully, and the second popup item checks for that.
     */
    private String mPdfPath;
    private String mPatientName;
    private String mTitle;
    /**
     * Full remote address built in getPdf; the first popup item shares this address rather than
     * the local file.
     */
    private String mPdfUrl;
    private TitlePopup titlePopup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        mPdfView = findViewById(R.id.pdfView);
        Intent intent = getIntent();
        String pdfPath = intent.getStringExtra(PDF_PATH);
        mTitle = intent.getStringExtra(PDF_TYPE);
        mPatientName = intent.getStringExtra(PATIENT_NAME);
        // The popup must exist before initData runs, because initData adds its items.
        titlePopup = new TitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initData();
        initScanBluetooth();
        // The download is asynchronous, so the PDF appears later from the success callback, not
        // here.
        getPdf(pdfPath);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.share).setOnClickListener(this);
    }

    /**
     * Prefixes pdfPath with the fixed base address and fetches the whole document as one byte
     * array. If the path extra is absent, the string "null" is appended.
     */
    private void getPdf(String pdfPath) {
        String pdfUrl = "https://oss.vendor.example/" + pdfPath;
        mPdfUrl = pdfUrl;
        LogUtil.e(TAG, pdfUrl);
        // tag(this) links the request to this activity so cancelTag in onDestroy can stop it.
        OkGo.<byte[]>get(pdfUrl)
                .tag(this)
                .execute(new Callback<byte[]>() {
                    @Override
                    public byte[] convertResponse(Response response) throws Throwable {
                        // Reads the entire body into memory; this array is what response.body()
                        // returns in onSuccess.
                        byte[] body = response.body().bytes();
                        return body;
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<byte[]> response) {
                        byte[] bytes = response.body();
                        LogUtil.e(TAG, response.code() + "");
                        // Any other status code leaves the view empty and mPdfPath null.
                        if (response.code() == 200) {
                            String rootDir = MyApplication.getRootDir();
                            File file = new File(rootDir, "pdf");
                            if (!file.exists()) file.mkdirs();

                            // Each download makes a new file named patient name, underscore,
                            // current milliseconds, ".pdf", so opening the same report twice
                            // writes two files instead of overwriting one.
                            File pdf = new File(file, mPatientName + "_" + System.currentTimeMillis() + ".pdf");
                            try { pdf.createNewFile();
                            } catch (IOException e) { e.printStackTrace();}
                            // Only a successful write records the path and shows the document.
                            boolean isWrite = PublicUtil.writeToPdf(pdf, bytes);
                            if (isWrite) {
                                mPdfPath = pdf.getAbsolutePath();
                                displayFromFile(pdf);
                            }
                        }
                    }

                    @Override
                    public void onCacheSuccess(com.lzy.okgo.model.Response<byte[]> response) {
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<byte[]> response) {
                    }

                    @Override
                    public void onStart(Request<byte[], ? extends Request> request) {

                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void uploadProgress(Progress progress) {
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                    }
                });

    }

    /**
     * Loads the local file with annotations, a scroll handle and 10 dp page spacing, starting at
     * pageNumber. This activity receives the page-change, load and page-error callbacks.
     */
    private void displayFromFile(File file) {
        mPdfView.fromFile(file)
                .defaultPage(pageNumber).onPageChange(this).enableAnnotationRendering(true)
                .onLoad(this).scrollHandle(new DefaultScrollHandle(this))
                .spacing(10) // in dp
                .onPageError(this)
                .load();
    }

    @Override
    public void loadComplete(int nbPages) {
    }

    private void initScanBluetooth() {
        // Asks for location and storage permissions; the subscriber ignores the result, so the
        // download and file write go ahead either way.
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission
                .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                });
    }

    private void initData() {
        // Item order sets the position passed to onItemClick: this item is 0 and the next is 1.
        titlePopup.addAction(new ActionItem(this, "微信",R.mipmap.wechat));
        titlePopup.addAction(new ActionItem(this, "保存报告",R.mipmap.download_report));
        titlePopup.setItemOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        // Cancelling first stops a pending download from writing a file or touching the view after
        // the activity is gone.
        OkGo.getInstance().cancelTag(this);
        super.onDestroy();
    }


    @Override
    public void onPageError(int page, Throwable t) {
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.share) {
            titlePopup.show(v);

        }
    }

    @Override
    public void onItemClick(ActionItem item, int position) {
        // The share title joins the patient name, a fixed joining character, mTitle and the report
        // string.
        if (position == 0) {
            LogUtil.e(TAG, mPatientName + "---" + mTitle);
            WxShareUtil.shareNetToWx(getApplicationContext(), mPdfUrl, false, mPatientName + "的" + mTitle + getString(R.string.report));
        } else if (position == 1 && mPdfPath != null) {
            Toast.makeText(this, R.string.downloadSuccess, Toast.LENGTH_LONG).show();
        }
    }
}
