/*
 * Tests that SentPdf2PrintService.startAprintJob hands a job name and a document adapter to the
 * print manager. It also checks that the adapter, driven the way the spooler drives it, lays out
 * and then copies the PDF bytes unchanged into the spooler's descriptor. PrintingActivity supplies
 * a PrintManager built on a dynamic proxy that records what print() receives. Proxy callbacks log
 * each outcome, and the main looper is idled after layout and after write so the adapter's calls
 * are delivered. A second test calls onLayout directly with a missing path and checks the failure
 * text.
 */
package com.calnenex.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SentPdf2PrintServiceTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards, so report.pdf and spool.pdf
     * never clash between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The system print service is absent under Robolectric; this one records what print() receives. */
    public static class PrintingActivity extends Activity {
        /**
         * Filled in pairs by each print() call: the job name, then the adapter.
         */
        final List<Object> printed = new ArrayList<Object>();

        @Override
        public Object getSystemService(String name) {
            // Only the print service is swapped; every other service name still goes to the real
            // Activity lookup.
            if (!PRINT_SERVICE.equals(name)) return super.getSystemService(name);
            // The proxy returns null for every IPrintManager method, so print() yields no job, and
            // it keeps print's first two arguments for the test to inspect.
            IPrintManager service = (IPrintManager) Proxy.newProxyInstance(getClassLoader(), new Class[]{IPrintManager.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("print")) {
                            printed.add(args[0]);
                            printed.add(args[1]);
                        }
                        return null;
                    });
            // Wraps the recording proxy in a real PrintManager, so startAprintJob goes through the
            // platform's own print() path.
            return new PrintManager(this, service, 0, 0);
        }
    }

    /** A callback of the print spooler side that logs each outcome as "name:first argument". */
    @SuppressWarnings("unchecked")
    private static <T> T callback(Class<T> type, List<String> log) {
        // Returns null for every method and logs only names ending in Finished, Failed or
        // Canceled; an array first argument is printed with Arrays.toString so page ranges compare
        // by content.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getName().matches("on.*(Finished|Failed|Canceled)")) log.add(method.getName() + ":"
                    + (args[0] instanceof Object[] ? Arrays.toString((Object[]) args[0]) : args[0]));
            return null;
        });
    }

    @Test
    public void printJobHandsPdfFileToPrintManager() throws Exception {
        File pdf = tmp.newFile("report.pdf");
        // ISO-8859-1 maps each character to one byte, so the expected array matches the text one
        // to one.
        byte[] bytes = "%PDF-1.4 ecg report".getBytes("ISO-8859-1");
        Files.write(pdf.toPath(), bytes);
        PrintingActivity activity = Robolectric.buildActivity(PrintingActivity.class).setup().get();

        // the service answers no job, so none is returned
        assertNull(SentPdf2PrintService.startAprintJob(activity, pdf.getPath()));
        // The first recorded print() argument is the job name chosen by startAprintJob.
        assertEquals("Ecg Report Document", activity.printed.get(0));

        // the spooler's side: layout, then write into its descriptor
        IPrintDocumentAdapter adapter = (IPrintDocumentAdapter) activity.printed.get(1);
        List<String> log = new ArrayList<String>();
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // start() comes before layout, in the order the spooler uses.
        adapter.start();
        // Old attributes and metadata are null; sequence 1 here and 2 for the write are just
        // distinct ids.
        adapter.layout(null, attributes, callback(ILayoutResultCallback.class, log), null, 1);
        ShadowLooper.idleMainLooper();
        File out = tmp.newFile("spool.pdf");
        // Write-only descriptor on spool.pdf stands in for the spooler's output, so the adapter's
        // write lands in a file the test can read.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY);
        adapter.write(new PageRange[]{PageRange.ALL_PAGES}, fd, callback(IWriteResultCallback.class, log), 2);
        ShadowLooper.idleMainLooper();
        // Closed after the looper has run the write and before the file is read back.
        fd.close();

        // The log is the message, so a wrong count shows every outcome that arrived.
        assertEquals(log.toString(), 2, log.size());
        // The document info is named after the bare file name, not the full path.
        assertEquals("onLayoutFinished:" + new PrintDocumentInfo.Builder("report.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), log.get(0));
        assertEquals("onWriteFinished:" + Arrays.toString(new PageRange[]{PageRange.ALL_PAGES}), log.get(1));
        // The spooled output must equal the input PDF byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void layoutFailsWhenPdfFileIsMissing() {
        final List<String> log = new ArrayList<String>();
        // Called without start() and with null attributes and extras; the anonymous callback only
        // overrides onLayoutFailed, so only a failure is recorded.
        new PdfFilePrintDocumentAdapter("/nonexistent/report.pdf").onLayout(null, null, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        log.add(error.toString());
                    }
                }, null);
        // The failure text carries the missing path.
        assertEquals("[file error：fileName：/nonexistent/report.pdf]", log.toString());
    }
}
