/*
 * Drives MainActivity under Robolectric through its views: the printer list, the status text, the
 * path and version labels and the print button. Tests pair fake devices with Host, start from the
 * launcher or the PDF share intent, choose a row and click print. Host.runPrint then collects each
 * changed status and dialog until the task ends. The bytes that reach the printer's piped stream
 * are compared with DocumentLP's output for the same PDF after GetTrimmed, and the chunk messages
 * are checked with Host.assertChunks. The private getPrinterType is reached by reflection.
 */
package com.obverel.pdfprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import honeywell.printer.DocumentLP;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity screen;

    @Before
    public void forgetLastPrinter() {
        // The chosen printer is kept in static fields, so it is cleared before each test.
        MainActivity.PRINTER_ADDRESS = "";
        MainActivity.PRINTER_ID = "";
    }

    private MainActivity start(File pdf) {
        return screen = Robolectric.buildActivity(MainActivity.class, Host.intent(MainActivity.class, pdf)).setup().get();
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.statusText)).getText().toString();
    }

    private ListView list() {
        return screen.findViewById(R.id.bluelist);
    }

    private void choose(int row) {
        // Choosing is a click on the row's view, with the row index as both position and id.
        list().performItemClick(list().getChildAt(row), row, row);
    }

    private List<String> print() throws Exception {
        screen.findViewById(R.id.fab).performClick();
        return Host.runPrint(screen, this::status);
    }

    @Test
    public void launcherStartShowsVersionAndShareHint() {
        start(null);
        assertEquals("Version : 1", ((TextView) screen.findViewById(R.id.aboutTView)).getText().toString());
        assertTrue(Host.dialogMessage().startsWith("Please choose Share (or) Send after opening the PDF file"));
    }

    @Test
    public void listsOnlyPairedLabelPrinters() {
        // Of these five devices only the three imaging ones named with PB, PR or RP are expected;
        // "ACME RP4 b" shows the model need not open the name.
        Host.pair("PB51 Label", "00:11:22:33:44:01", Host.IMAGING,
                "PR3 Receipt", "00:11:22:33:44:02", Host.IMAGING,
                "ACME RP4 b", "00:11:22:33:44:03", Host.IMAGING,
                "Scanner", "00:11:22:33:44:04", Host.IMAGING,
                "PB51 Phone", "00:11:22:33:44:05", BluetoothClass.Device.Major.PHONE);
        start(null);
        ListView list = list();
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getItemAtPosition(i).toString();
        }
        // The paired devices come from a HashSet with no fixed order, so the rows are sorted
        // before comparing.
        Arrays.sort(rows);
        assertArrayEquals(new String[]{"ACME RP4 b\n00:11:22:33:44:03", "PB51 Label\n00:11:22:33:44:01",
                "PR3 Receipt\n00:11:22:33:44:02"}, rows);

        // Pairing replaces all paired devices, so only the unlisted Scanner is left, the list is
        // empty and the status says so.
        Host.pair("Scanner", "00:11:22:33:44:04", Host.IMAGING);
        start(null);
        assertEquals(0, list().getCount());
        assertTrue(status().startsWith("Looks like you have not paired any printer!"));
    }

    @Test
    public void printsSharedPdfToChosenPrinter() throws Exception {
        BluetoothDevice device = Host.pair("PB51 Label", "00:11:22:33:44:01", Host.IMAGING).get(0);
        PipedInputStream printer = Host.printer(device);
        File pdf = Host.pdf(300, 200);
        start(pdf);
        assertTrue(((TextView) screen.findViewById(R.id.pdfpathTView)).getText().toString().endsWith(pdf.getName()));

        choose(0);
        List<String> shown = print();

        DocumentLP expected = new DocumentLP("!");
        // 832 is the width this class's table gives for PB names; the app sends GetTrimmed's
        // output, so the expected bytes are trimmed the same way.
        expected.writePDF(pdf.getPath(), 832);
        byte[] sent = MainActivity.GetTrimmed(expected.getDocumentData());
        assertArrayEquals(sent, Host.read(printer));
        assertTrue(shown.contains("PDF conversion completed."));
        // A first connect that works shows attempt 1.
        assertTrue(shown.contains("Printer connection attempt : 1"));
        assertTrue(shown.contains("Total bytes : " + sent.length));
        Host.assertChunks(shown, 9000);
        assertEquals("Completed.", Host.last(shown));
    }

    @Test
    public void sendsDocumentsUpTo10000BytesInChunksOf1024() throws Exception {
        Host.printer(Host.pair("PR2 Receipt", "00:11:22:33:44:02", Host.IMAGING).get(0));
        // A 200 by 100 page must come to at most 10000 bytes, where assertChunks expects 1024-byte
        // chunks; the 300 by 200 page above is larger and goes in 9000-byte chunks.
        start(Host.pdf(200, 100));
        choose(0);
        Host.assertChunks(print(), 1024);
    }

    @Test
    public void printerNameGivesWidthAndModel() throws Exception {
        // Each row gives the name and the expected width and model, such as "x RP4" giving 832 and
        // RP, and PR5 giving 384 with model PB.
        String[][] table = {
                {"PR2 a", "384", "PR"}, {"PR3 a", "576", "PR"}, {"x RP2", "384", "RP"}, {"x RP4", "832", "RP"},
                {"PB51", "832", "PB"}, {"PR5", "384", "PB"},
        };
        Object[] devices = new Object[table.length * 3];
        for (int i = 0; i < table.length; i++) {
            devices[3 * i] = table[i][0];
            // Addresses ending 00 to 05, so each name is a distinct paired device.
            devices[3 * i + 1] = String.format("00:11:22:33:44:%02d", i);
            devices[3 * i + 2] = Host.IMAGING;
        }
        Host.pair(devices);
        start(null);
        Method printerType = MainActivity.class.getDeclaredMethod("getPrinterType", int.class);
        printerType.setAccessible(true);
        for (int row = 0; row < list().getCount(); row++) {
            // Rows follow the HashSet's order, so each one is matched back to its table entry by
            // name; getPrinterType takes the row index.
            String name = list().getItemAtPosition(row).toString().split("\n")[0];
            String[] expected = Arrays.stream(table).filter(t -> t[0].equals(name)).findFirst().get();
            assertArrayEquals(name, new String[]{expected[1], expected[2]}, (String[]) printerType.invoke(screen, row));
        }
    }

    @Test
    public void trimmingDropsNineLeadingAndTwoTrailingBytes() {
        byte[] document = new byte[100];
        // Values 0 to 99 show positions: dropping nine bytes at the front and two at the end
        // leaves 89 bytes, running from 9 to 97.
        for (int i = 0; i < document.length; i++) {
            document[i] = (byte) i;
        }
        byte[] trimmed = MainActivity.GetTrimmed(document);
        assertEquals(89, trimmed.length);
        assertEquals(9, trimmed[0]);
        assertEquals(97, trimmed[88]);
    }

    @Test
    public void catchesMistakesOfAPrint() throws Exception {
        BluetoothDevice device = Host.pair("PR3 Receipt", "00:11:22:33:44:02", Host.IMAGING).get(0);
        start(null);
        screen.findViewById(R.id.fab).performClick();
        assertEquals("Please select a printer first!", Host.dialogMessage());
        choose(0);
        screen.findViewById(R.id.fab).performClick();
        assertEquals("Not a valid PDF file!", Host.dialogMessage());

        // A plain-text file named .pdf ends in the conversion error.
        start(Host.notPdf());
        choose(0);
        assertEquals("Error converting PDF", Host.last(print()));

        Host.printer(device);
        File cut = Host.pdf(100, 100);
        byte[] content = Files.readAllBytes(cut.toPath());
        // The file's URI is served as its bytes minus the last 40, then a read that throws, so the
        // app gets a cut-off PDF and an IOException and ends in the same conversion error.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(Uri.fromFile(cut),
                new SequenceInputStream(new ByteArrayInputStream(content, 0, content.length - 40), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("read failed");
                    }
                }));
        start(cut);
        choose(0);
        assertEquals("Error converting PDF", Host.last(print()));

        Host.socket(device).close();
        // Closed and set to throw on connect, so every attempt fails; the status must stop at
        // attempt 3 with no fourth.
        shadowOf(Host.socket(device)).setConnectException(new IOException("unreachable"));
        start(Host.pdf(100, 100));
        choose(0);
        screen.findViewById(R.id.fab).performClick();
        // The second click, while the first task runs, only opens the in-progress dialog.
        screen.findViewById(R.id.fab).performClick();
        assertEquals("Attempt already in progress\nPlease wait for it to finish!", Host.dialogMessage());
        List<String> shown = Host.runPrint(screen, this::status);
        assertTrue(shown.contains("Error: Attempt 3 failed."));
        assertFalse(shown.contains("Printer connection attempt : 4"));
        assertEquals("Error: Unable to connect. Try again!", Host.last(shown));
    }

    @Test
    public void asksForStorageAndClosesWhenRefused() {
        Host.assertAsksForStorageAndClosesWhenRefused(start(null));
        // Once the permission is granted, a new start does not ask for it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }
}
