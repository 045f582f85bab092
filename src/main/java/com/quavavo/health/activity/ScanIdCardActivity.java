/*
 * Reads an ID card through the rear camera and returns the recognized name and number to the
 * caller. The surface callbacks open the camera, start an NV21 preview and begin a Timer.
 * onPreviewFrame keeps only the latest frame in previewData. Every 600 ms the timer asks for
 * autofocus, and the focus callback passes that frame to the OCR decoder, along with the bounds of
 * the scan frame view. The decoder posts results to ocrHandler, which sets the activity result and
 * finishes. releaseCamera stops the timer, camera and decoder, and decodeClosed tells
 * surfaceCreated to restart the decoder when the surface comes back.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quavavo.health.R;
import com.quavavo.health.util.CameraUtils;
import com.msd.ocr.idcard.LibraryInitOCR;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanIdCardActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Null whenever the camera is not open: set in surfaceCreated and nulled in releaseCamera. The
     * timer thread reads it.
     */
    Camera camera;

    Handler ocrHandler;
    private SurfaceHolder surfaceHolder;

    /**
     * Latest preview frame. Each frame overwrites it, and it stays null until the first frame
     * arrives.
     */
    private byte[] previewData;

    /**
     * Set by releaseCamera so surfaceCreated knows to start the decoder again.
     */
    private boolean decodeClosed;

    /**
     * Its on-screen bounds become the rectangle passed to the decoder.
     */
    ImageView scanFrameView;
    private SurfaceView mSurfaceView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        mSurfaceView = findViewById(R.id.mSurfaceView);
        scanFrameView = findViewById(R.id.view2);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        surfaceHolder = mSurfaceView.getHolder();
        surfaceHolder.addCallback(this);

        initHandler();

        LibraryInitOCR.initOCR(this);
        // The decoder is given ocrHandler, so initHandler must run first.
        LibraryInitOCR.initDecode(this, ocrHandler, true);
        CameraUtils.init(this);
    }

    // Receives the OCR result and returns name and ID number to the caller
    void initHandler() {
        ocrHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only messages with a what of 2 are handled; others are ignored.
                if (msg.what == 2) {
                    String s = ((Intent) msg.obj).getStringExtra("OCRResult");
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        String num = jsonObject.optString("num");
                        String name = jsonObject.optString("name");
                        Intent intent = new Intent();
                        // The result is one string: a label and the name, a newline, a label and
                        // the number, and a trailing newline.
                        intent.putExtra("OCRResult", "姓名：" + name + "\n身份证号:" + num + "\n");
                        setResult(RESULT_OK, intent);
                        // finish also releases the camera and decoder through the override below.
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Registers the frame callback, sets NV21 format and uses the size chosen by CameraUtils for
     * both preview and picture. Any exception is printed and the preview does not start.
     */
    void startPreview() {
        try {
            camera.setPreviewCallback(this);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            Camera.Size bestPreviewSize = CameraUtils.findBestPreviewResolution(camera);
            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            parameters.setPictureSize(bestPreviewSize.width, bestPreviewSize.height);
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The timer is cancelled before the camera is released, so no further autofocus is requested.
     * The nulled fields make a second call skip both blocks, but it still closes the decoder
     * again.
     */
    void releaseCamera() {
        try {
            if (autoFocusTimer != null) {
                autoFocusTimer.cancel();
                autoFocusTimer = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            LibraryInitOCR.closeDecode();
            decodeClosed = true;
        } catch (Exception e) {

        }
    }

    @Override
    public void finish() {
        super.finish();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (decodeClosed) {
                LibraryInitOCR.initDecode(this, ocrHandler, true);
                decodeClosed = false;
            }
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // camera stays null if opening failed in surfaceCreated, and then nothing is attached.
            if (camera == null) return;
            camera.setPreviewDisplay(holder);
            // Called on every surface change, but the null check inside keeps only one timer.
            startAutoFocusTimer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are only stored here; decoding happens only from the focus callback.
        previewData = data;
    }

    Timer autoFocusTimer;

    // Periodically focuses and hands the latest preview frame to the OCR decoder
    void startAutoFocusTimer() {
        if (autoFocusTimer == null) {
            autoFocusTimer = new Timer();
            autoFocusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A local copy keeps the null check and the autoFocus call on the same
                    // instance, even if releaseCamera clears the field meanwhile.
                    Camera current = camera;
                    if (current != null) try {
                        current.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                if (previewData != null) {
                                    Camera.Parameters parameters = ScanIdCardActivity.this.camera.getParameters();
                                    Camera.Size size = parameters.getPreviewSize();
                                    Rect rect = new Rect();
                                    rect.top = scanFrameView.getTop();
                                    rect.right = scanFrameView.getRight();
                                    rect.left = scanFrameView.getLeft();
                                    rect.bottom = scanFrameView.getBottom();
                                    // The rectangle is in view coordinates, while the width and
                                    // height are those of the preview frame.
                                    LibraryInitOCR.decode(rect, size.width, size.height, previewData);
                                    if (ScanIdCardActivity.this.camera != null) {
                                        ScanIdCardActivity.this.camera.cancelAutoFocus();
                                    }
                                }
                            }
                        });
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 600);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

}
