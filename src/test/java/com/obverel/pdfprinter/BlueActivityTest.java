/*
 * Drives BlueActivity under Robolectric through the same JavaScript bridge its web page uses. It
 * checks the bridge's answers and the javascript: calls the activity loads back into the WebView.
 * Each test pairs fake printers with Host, starts the screen with or without a shared PDF, and
 * calls the bridge object registered under the name "Android". A print starts with a click on the
 * fab and runs to its end in Host.runPrint, which samples pageCall after each looper task. The
 * bytes that reach the printer's piped stream are compared with what DocumentLP makes from the
 * same PDF.
 */
package com.obverel.pdfprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import honeywell.printer.DocumentLP;

@RunWith(RobolectricTestRunner.class)
public class BlueActivityTest {

    /**
     * Set again by started on every start, so a test that starts twice works on the newest screen
     * and its bridge.
     */
    private BlueActivity screen;
    private BlueActivity.JavaScriptInterface page;

    @Before
    public void forgetLastPrinterAndOptions() {
        // The chosen printer and the option flags are static, so a choice or option from an
        // earlier test would otherwise carry over into the next activity.
        BlueActivity.PRINTER_ADDRESS = "";
        BlueActivity.PRINTER_ID = "";
        options.SelectFirst = false;
        options.AutoClose = false;
    }

    /**
     * Uses the manifest's share intent when pdf is given and a bare start for this screen when it
     * is null, then runs create through resume with setup.
     */
    private BlueActivity start(File pdf) {
        return started(Robolectric.buildActivity(BlueActivity.class, Host.intent(BlueActivity.class, pdf)).setup());
    }

    private BlueActivity started(ActivityController<BlueActivity> controller) {
        screen = controller.get();
        // The same object the page's script calls as Android, so calling it here stands in for the
        // page.
        page = (BlueActivity.JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("Android");
        return screen;
    }

    private WebView webView() {
        return screen.findViewById(R.id.webview);
    }

    /** The last call the activity made on the page, as "function('argument')". */
    private String pageCall() {
        // The activity talks to the page by loading javascript: URLs, so the last loaded URL
        // without that prefix is its last call; before any such call this is still the asset page
        // URL.
        return shadowOf(webView()).getLastLoadedUrl().replaceFirst("^javascript:", "");
    }

    /**
     * Returns each distinct page call seen until the print task ends, in order.
     */
    private List<String> print() throws Exception {
        screen.findViewById(R.id.fab).performClick();
        return Host.runPrint(screen, this::pageCall);
    }

    @Test
    public void pageGetsPrintersVersionPdfAndOptionsThroughTheBridge() throws IOException {
        // Of these three devices only the first is expected in the list: the phone-class device
        // and the one named Scanner are both left out, and the <&> in the name checks HTML
        // escaping.
        Host.pair("PR2 <&> a", "00:11:22:33:44:01", Host.IMAGING,
                "PB51 b", "00:11:22:33:44:02", BluetoothClass.Device.Major.PHONE,
                "Scanner", "00:11:22:33:44:03", Host.IMAGING);
        File pdf = Host.pdf(100, 100);
        start(pdf);
        assertEquals("file:///android_asset/www/blue.html", shadowOf(webView()).getLastLoadedUrl());
        // The page must define the two functions the activity calls and must call sendSelection
        // back, or the bridge and the page would not meet.
        try (InputStream html = screen.getAssets().open("www/blue.html")) {
            String source = new String(html.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(source.contains("function setStatus(msg)"));
            assertTrue(source.contains("function bluestatus(msg)"));
            assertTrue(source.contains("Android.sendSelection("));
        }
        // Each listed printer becomes a heading with its name and a paragraph with its address,
        // followed by a semicolon.
        assertEquals("<h4><b>PR2 &lt;&amp;&gt; a</b></h4><p>00:11:22:33:44:01</p>;", page.listBondedDevices());
        assertEquals("1", page.getVersion());
        assertTrue(page.getPDFpath().endsWith(pdf.getName()));
        assertFalse(page.getSFOption());
        assertFalse(page.getACOption());
    }

    @Test
    public void printsFromThePageAndClosesWithAutoClose() throws Exception {
        BluetoothDevice device = Host.pair("PR3 Receipt", "00:11:22:33:44:02", Host.IMAGING).get(0);
        PipedInputStream printer = Host.printer(device);
        File pdf = Host.pdf(200, 150);
        start(pdf);
        // AutoClose on means the screen is expected to finish after a completed print, checked
        // with isFinishing at the end.
        page.callSetACJson(true);
        // Name, newline, address: the form the page sends a choice in.
        page.sendSelection("PR3 Receipt\n00:11:22:33:44:02");
        List<String> shown = print();

        // Builds the expected bytes from the same PDF at 576, the width this test expects for a
        // PR3 name; unlike MainActivityTest, the data is compared untrimmed.
        DocumentLP expected = new DocumentLP("!");
        expected.writePDF(pdf.getPath(), 576);
        byte[] sent = expected.getDocumentData();
        assertArrayEquals(sent, Host.read(printer));
        assertTrue(shown.contains("setStatus('Total bytes : " + sent.length + "')"));
        // The status calls must show full 9000-byte chunks, a shorter last one, and a sum equal to
        // the total.
        Host.assertChunks(shown, 9000);
        assertEquals("setStatus('Completed.')", Host.last(shown));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void catchesMistakesOfAPrint() throws Exception {
        BluetoothDevice device = Host.pair("RP4 Label", "00:11:22:33:44:03", Host.IMAGING).get(0);
        // Started with no intent at all, so there is no PDF and the share hint dialog opens.
        started(Robolectric.buildActivity(BlueActivity.class).setup());
        assertTrue(Host.dialogMessage().startsWith("Please choose Share (or) Send"));
        // With no printer chosen the click only opens a dialog; once a printer is chosen, the
        // missing PDF is reported instead.
        screen.findViewById(R.id.fab).performClick();
        assertEquals("Please select a printer first!", Host.dialogMessage());
        page.sendSelection("RP4 Label\n00:11:22:33:44:03");
        screen.findViewById(R.id.fab).performClick();
        assertEquals("Not a valid PDF file!", Host.dialogMessage());

        // A plain-text file named .pdf passes the checks and fails in conversion.
        start(Host.notPdf());
        assertEquals("setStatus('Error converting PDF')", Host.last(print()));

        // Closes the socket the device hands out for the serial-port UUID; after this every
        // connection attempt is expected to fail.
        Host.socket(device).close();
        start(Host.pdf(100, 100));
        page.callSetACJson(true);
        screen.findViewById(R.id.fab).performClick();
        // A second click while the first task still runs is refused with a dialog and starts
        // nothing new.
        screen.findViewById(R.id.fab).performClick();
        assertEquals("Attempt already in progress\nPlease wait for it to finish!", Host.dialogMessage());
        // No new click here: the task from the first click is still running.
        List<String> shown = Host.runPrint(screen, this::pageCall);
        assertTrue(shown.contains("setStatus('Error: Attempt 3 failed.')"));
        assertEquals("setStatus('Error: Unable to connect. Try again!')", Host.last(shown));
        // AutoClose was on, yet a failed print leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void selectionTakesTheLast17CharactersAsAddress() throws Exception {
        start(null);
        // The address is the last 17 characters and the ID the text before them, "PB31 x\n" with
        // its newline turned into a space, so PRINTER_ID ends in a space.
        page.sendSelection("PB31 x\n00:11:22:33:44:55");
        assertEquals("PB31 x ", BlueActivity.PRINTER_ID);
        assertEquals("00:11:22:33:44:55", BlueActivity.PRINTER_ADDRESS);
        // getPrinterType is private and has no parameter here, so it is reached by reflection and
        // works from the selection just stored.
        Method printerType = BlueActivity.class.getDeclaredMethod("getPrinterType");
        printerType.setAccessible(true);
        assertArrayEquals(new String[]{"576", "PB"}, (String[]) printerType.invoke(screen));
    }

    @Test
    public void optionsAreKeptInJsonpdfJson() throws Exception {
        // The options file sits in the app's files directory and exists after the first start.
        File settings = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jsonpdf.json");
        start(null);
        assertTrue(settings.exists());
        page.callSetSFJson(true);
        page.callSetACJson(false);
        // Clearing the static flag shows that the true read after the next start comes from the
        // file, not from memory.
        options.SelectFirst = false;
        start(null);
        assertTrue(page.getSFOption());
        assertFalse(page.getACOption());

        // A cut-off JSON array; create alone is enough for the read to fail and the page to be
        // told.
        Files.writeString(settings.toPath(), "[{\"SelectFirst\": tr");
        started(Robolectric.buildActivity(BlueActivity.class).create());
        assertEquals("bluestatus('Error reading settings!')", pageCall());
    }

    @Test
    public void pageShowsTheRadioState() {
        Host.pair("PR2 a", "00:11:22:33:44:01", Host.IMAGING, "PR3 b", "00:11:22:33:44:02", Host.IMAGING);
        start(null);
        // The ON message below counts the two printers listed here.
        page.listBondedDevices();
        String[][] states = {
                {"" + BluetoothAdapter.STATE_ON, "bluestatus('Found 2 printer(s).')"},
                {"" + BluetoothAdapter.STATE_OFF, "bluestatus('Bluetooth Radio is OFF')"},
                {"" + BluetoothAdapter.STATE_TURNING_OFF, "bluestatus('Bluetooth Radio is turning OFF')"},
                {"" + BluetoothAdapter.STATE_TURNING_ON, "bluestatus('Bluetooth Radio is turning ON')"},
        };
        for (String[] state : states) {
            // Sent as the adapter's own state broadcast; idling the main looper delivers it to the
            // activity before the page call is read.
            screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, Integer.parseInt(state[0])));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(state[1], pageCall());
        }
    }

    @Test
    public void pageOpensHtmlDialog() {
        start(null);
        page.showHTML("<p>hello</p>");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is an appcompat alert, so its title view is found by the support library's
        // id.
        assertEquals("HTML", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("<p>hello</p>", Host.dialogMessage());
    }

    @Test
    public void asksForStorageAndClosesWhenRefused() {
        Host.assertAsksForStorageAndClosesWhenRefused(start(null));
    }
}
