/*
 * Runs the app by hand and prints what it shows instead of checking it. The pdf, printer and
 * screen system properties decide what happens. A given printer name is paired as one imaging
 * device at a fixed address with a piped printer end, and MainActivity, or BlueActivity for
 * screen=blue, starts from the manifest's intent. When both a PDF and a printer are given, the
 * printer is chosen before the click on print. Host.runPrint then collects each status, and the
 * byte count the printer received is printed last. Without a PDF only the starting status and
 * dialog are printed.
 */
package com.obverel.pdfprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PipedInputStream;
import java.util.function.Supplier;

/**
 * Starts the app under Robolectric as a user does on a phone; runs only when named:
 * mvn -q test -Dtest=Launch [-Dpdf=FILE] [-Dprinter="NAME"] [-Dscreen=main|blue]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        String pdfPath = System.getProperty("pdf", "");
        String printerName = System.getProperty("printer", "");
        boolean blue = "blue".equals(System.getProperty("screen"));
        File pdf = pdfPath.isEmpty() ? null : new File(pdfPath).getAbsoluteFile();
        String address = "00:11:22:33:44:55";
        // With no name nothing is paired, so the screen lists no printer and there is no stream to
        // read.
        PipedInputStream printer = printerName.isEmpty() ? null
                : Host.printer(Host.pair(printerName, address, Host.IMAGING).get(0));

        Class<? extends Activity> screenClass = blue ? BlueActivity.class : MainActivity.class;
        Activity screen = Robolectric.buildActivity(screenClass, Host.intent(screenClass, pdf)).setup().get();
        Supplier<String> status;
        if (blue) {
            WebView webView = screen.findViewById(R.id.webview);
            BlueActivity.JavaScriptInterface page =
                    (BlueActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
            System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Printers: " + page.listBondedDevices());
            System.out.println("Version: " + page.getVersion() + "  PDF: " + page.getPDFpath());
            // A printer is chosen only when there is one and a PDF to print; with no printer the
            // click ends at the select-a-printer dialog.
            if (pdf != null && printer != null) {
                page.sendSelection(printerName + "\n" + address);
            }
            // Keeps only the message of the last page call, so
            // "javascript:setStatus('Completed.')" gives "Completed." with escaped \n made real
            // newlines; the asset page URL gives an empty string.
            status = () -> {
                String call = shadowOf(webView).getLastLoadedUrl();
                return call.startsWith("javascript:") ? call.replaceFirst("^javascript:\\w+\\('(.*)'\\)$", "$1").replace("\\n", "\n") : "";
            };
        } else {
            ListView list = screen.findViewById(R.id.bluelist);
            System.out.println(((TextView) screen.findViewById(R.id.aboutTView)).getText());
            System.out.println("PDF: " + ((TextView) screen.findViewById(R.id.pdfpathTView)).getText());
            for (int row = 0; row < list.getCount(); row++) {
                System.out.println("Printer: " + list.getItemAtPosition(row).toString().replace('\n', ' '));
            }
            if (pdf != null && printer != null) {
                // Row 0 is the only paired printer; position and id are both 0, as
                // MainActivityTest's choose passes them.
                list.performItemClick(list.getChildAt(0), 0, 0);
            }
            TextView statusView = screen.findViewById(R.id.statusText);
            status = () -> statusView.getText().toString();
        }
        if (pdf == null) {
            System.out.println("Status: " + status.get());
            System.out.println("Dialog: " + Host.dialogMessage());
            return;
        }
        screen.findViewById(R.id.fab).performClick();
        for (String message : Host.runPrint(screen, status)) {
            System.out.println(message);
        }
        // The pipe holds everything sent, so one read of what is available gives the total; 0 when
        // no printer was set up.
        System.out.println("Bytes received by the printer: " + (printer == null ? 0 : Host.read(printer).length));
    }
}
