package com.obverel.pdfprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/** The phone around the app under Robolectric: paired printers, a shared PDF, and a print run to its end. */
final class Host {

    static final int IMAGING = BluetoothClass.Device.Major.IMAGING;

    /** Pairs each device given as name, address and Bluetooth class; these become all the paired devices. */
    static List<BluetoothDevice> pair(Object... nameAddressClass) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothDevice> devices = new ArrayList<>();
        for (int i = 0; i < nameAddressClass.length; i += 3) {
            BluetoothDevice device = adapter.getRemoteDevice((String) nameAddressClass[i + 1]);
            shadowOf(device).setName((String) nameAddressClass[i]);
            shadowOf(device).setBluetoothClass(new BluetoothClass((Integer) nameAddressClass[i + 2]));
            devices.add(device);
        }
        Set<BluetoothDevice> bonded = new HashSet<>(devices);
        shadowOf(adapter).setBondedDevices(bonded);
        return devices;
    }

    /** The printer's end of the device's socket: what the app sends arrives here. */
    static PipedInputStream printer(BluetoothDevice device) throws IOException {
        PipedInputStream received = new PipedInputStream(1 << 20);
        shadowOf(socket(device)).setOutputStream(new PipedOutputStream(received));
        return received;
    }

    static BluetoothSocket socket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    static byte[] read(PipedInputStream received) throws IOException {
        return received.readNBytes(received.available());
    }

    /** A one-page PDF of the given size in points with a black bar across its top. */
    static File pdf(float width, float height) throws IOException {
        File file = File.createTempFile("shared", ".pdf");
        file.deleteOnExit();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(width, height));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.addRect(0, height - 20, width, 20);
                content.fill();
            }
            document.save(file);
        }
        return file;
    }

    /** A file named .pdf that holds plain text. */
    static File notPdf() throws IOException {
        File file = File.createTempFile("notes", ".pdf");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "plain text");
        return file;
    }

    /** The manifest's intent for screen: the launcher entry (a bare start for another screen), or, with a file, its share target for PDFs. */
    static Intent intent(Class<? extends Activity> screen, File pdf) {
        Context context = RuntimeEnvironment.getApplication();
        if (pdf == null) {
            if (screen != MainActivity.class) {
                return new Intent().setClass(context, screen);
            }
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            assertEquals(screen.getName(), launch.getComponent().getClassName());
            return launch;
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        for (ResolveInfo target : context.getPackageManager().queryIntentActivities(share, 0)) {
            if (target.activityInfo.name.equals(screen.getName())) {
                return share.setClassName(context, target.activityInfo.name);
            }
        }
        throw new AssertionError(screen.getSimpleName() + " is no share target for PDFs");
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Runs the main looper one task at a time until the screen's print task has ended and nothing is
     * left to run, and returns each status and dialog message the screen showed, in order.
     */
    static List<String> runPrint(Activity screen, Supplier<String> status) throws Exception {
        Field busy = screen.getClass().getDeclaredField("TaskProgress");
        busy.setAccessible(true);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> shown = new ArrayList<>();
        String lastStatus = status.get();
        String lastDialog = dialogMessage();
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (busy.getBoolean(screen)) {
                Thread.sleep(5);
            } else {
                return shown;
            }
            String now = status.get();
            if (now != null && !now.equals(lastStatus)) {
                shown.add(lastStatus = now);
            }
            String dialog = dialogMessage();
            if (dialog != null && !dialog.equals(lastDialog)) {
                shown.add(lastDialog = dialog);
            }
        }
        throw new AssertionError("The print did not end: " + shown);
    }

    /** The last message a print showed. */
    static String last(List<String> shown) {
        return shown.get(shown.size() - 1);
    }

    /** Checks the "Sending bytes" messages: full chunks of the given size, the last one shorter, adding up to the total. */
    static void assertChunks(List<String> shown, int chunk) {
        int total = 0;
        int sent = 0;
        int last = 0;
        for (String message : shown) {
            message = message.replaceFirst("^setStatus\\('(.*)'\\)$", "$1");
            if (message.startsWith("Total bytes : ")) {
                total = Integer.parseInt(message.substring(14));
            } else if (message.startsWith("Sending bytes : ")) {
                assertTrue(message, sent == 0 || last == chunk);
                last = Integer.parseInt(message.substring(16, message.indexOf(' ', 16)));
                sent += last;
            }
        }
        assertTrue(total > 0);
        assertEquals(chunk > 1024, total > 10000);
        assertEquals(total, sent);
        assertTrue(last <= chunk);
    }

    /** The storage permission is asked for at start; granting keeps the screen, refusing or cancelling closes it. */
    static void assertAsksForStorageAndClosesWhenRefused(Activity screen) {
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(screen.isFinishing());
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        shadowOf(screen).resetIsFinishing();
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(screen.isFinishing());
    }
}
