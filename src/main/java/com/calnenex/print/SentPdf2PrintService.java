/*
 * Starts Android print jobs titled "Ecg Report Document" and returns each job so the caller can
 * track it. One entry point prints an existing PDF file; the other prints a report rendered from
 * EcgData2Pdf.
 */
package com.calnenex.print;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.print.PrintJob;
import android.print.PrintManager;

import com.calnenex.report.EcgData2Pdf;

public class SentPdf2PrintService {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static PrintJob startAprintJob(Activity activity, String aFilePath) {
        PrintManager printManager = (PrintManager) activity.getSystemService(activity.PRINT_SERVICE);
        PdfFilePrintDocumentAdapter printAdapter = new PdfFilePrintDocumentAdapter(aFilePath);
        // Passing null attributes lets the print dialog start from its own defaults.
        PrintJob printJob = printManager.print("Ecg Report Document", printAdapter, null);
        return printJob;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static PrintJob testPrint(Activity activity, EcgData2Pdf ecgData2Pdf) {
        PrintManager printManager = (PrintManager) activity.getSystemService(activity.PRINT_SERVICE);
        ReportTestAdapter reportAdapter = new ReportTestAdapter(activity);
        // Must come before print, because the framework's layout call reads this data.
        reportAdapter.setData(ecgData2Pdf);
        PrintJob printJob = printManager.print("Ecg Report Document", reportAdapter, null);
        return printJob;
    }
}
