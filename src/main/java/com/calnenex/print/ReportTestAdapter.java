/*
 * Prints an ECG report rendered on the fly by EcgData2Pdf instead of from a file. setData must
 * supply the data before printing starts. onLayout stores the new attributes the framework passes
 * and names the document from the data. onWrite then has the data object write into the
 * framework's descriptor using those stored attributes, so each write depends on a preceding
 * layout.
 */
package com.calnenex.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.calnenex.report.EcgData2Pdf;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ReportTestAdapter extends PrintDocumentAdapter {
    EcgData2Pdf ecgData;
    Context context;

    /**
     * Set by each onLayout and read by the following onWrite.
     */
    PrintAttributes printAttributes;

    public ReportTestAdapter(Context aContext) {
        // Only the application context is kept, not the Context passed in.
        context = aContext.getApplicationContext();
    }

    public void setData(EcgData2Pdf aEcgData) {
        ecgData = aEcgData;
    }

    @Override
    public void onLayout(PrintAttributes printAttributes, PrintAttributes printAttributes1, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
        if (cancellationSignal.isCanceled()) {
            layoutResultCallback.onLayoutCancelled();
            return;
        }

        // The second attributes argument is the new layout; the first, the previous layout, is
        // ignored.
        this.printAttributes = printAttributes1;
        // ecgData must already be set, since its info() supplies the document name.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(ecgData.info())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        layoutResultCallback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {

        FileOutputStream output = null;

        try {
            output = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            // Renders with the attributes from the last layout; pageRanges is ignored and all
            // pages are reported as written.
            ecgData.output(output, printAttributes);
            writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (FileNotFoundException e) {
            // the failure is reported; the stream is closed below
            writeResultCallback.onWriteFailed(e.toString());
        } catch (Exception e) {
            // the failure is reported; the stream is closed below
            writeResultCallback.onWriteFailed(e.toString());
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
