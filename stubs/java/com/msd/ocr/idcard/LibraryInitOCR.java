/*
 * Stand-in for the ID-card OCR library's com.msd.ocr.idcard.LibraryInitOCR (an OCR engine the
 * registry does not serve). It lets the scanning screen run: the calls are accepted, but no
 * engine reads the frames, so nothing is ever recognised and no result message (what 2, an
 * Intent with an "OCRResult" JSON extra) is sent to the handler.
 */
package com.msd.ocr.idcard;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;

public class LibraryInitOCR {
    public static void initOCR(Context context) {
    }

    /** The handler would receive the results; saveImage asked the engine to keep the card image. */
    public static void initDecode(Context context, Handler handler, boolean saveImage) {
    }

    /** An NV21 preview frame of width x height, cropped to rect. Nothing is recognised. */
    public static void decode(Rect rect, int width, int height, byte[] data) {
    }

    public static void closeDecode() {
    }
}
