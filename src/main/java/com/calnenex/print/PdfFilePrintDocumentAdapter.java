/*
 * Prints an existing PDF file by handing its bytes unchanged to the Android print framework. The
 * framework calls onLayout first, which checks the file and describes the document. It then calls
 * onWrite, which copies the whole file into the descriptor it supplies. The only state the two
 * calls share is the path given to the constructor.
 */
package com.calnenex.print;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PdfFilePrintDocumentAdapter extends PrintDocumentAdapter {
    /**
     * Path of the PDF to print; it is opened again on each layout and write.
     */
    String filePath;

    public PdfFilePrintDocumentAdapter(String aFilePath) {
        filePath = aFilePath;
    }

    @Override
    public void onLayout(PrintAttributes printAttributes, PrintAttributes printAttributes1, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
        // A cancelled layout is reported and nothing else is done.
        if (cancellationSignal.isCanceled()) {
            layoutResultCallback.onLayoutCancelled();
            return;
        }

        File file = new File(filePath);
        // A missing, non-regular or unreadable file fails the layout, with the path included in
        // the message.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            layoutResultCallback.onLayoutFailed("file error：fileName：" + filePath);
            return;
        }


        // The document is named after the file, and no page count is set.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName() + "")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();

        // true reports the content as changed, so the framework requests a fresh write.
        layoutResultCallback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(filePath);
            output = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());

            byte[] buf = new byte[1024];
            int bytesRead;
            // pageRanges is not consulted: the file is copied whole and all pages are reported as
            // written.
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
            writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (FileNotFoundException e) {
            // the failure is reported; the streams are closed below
            writeResultCallback.onWriteFailed(e.getMessage());
        } catch (Exception e) {
            // the failure is reported; the streams are closed below
            writeResultCallback.onWriteFailed(e.getMessage());
        } finally {
            // Closes whichever streams were opened, on both success and failure.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
