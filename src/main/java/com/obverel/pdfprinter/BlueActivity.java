/*
 * Lets a user print a PDF shared from another app to a paired Bluetooth printer. The screen is a
 * bundled HTML page in a WebView, and the page talks to the activity through a JavaScript bridge.
 * Through that bridge it lists paired printers, reports the chosen printer, and reads or saves the
 * two options. The activity pushes status text back into the page through JavaScript calls. The
 * print button runs printTask in the background: it copies the shared PDF into private storage,
 * renders it at a width chosen from the printer name, and sends the bytes over Bluetooth in
 * chunks. Printing needs a printer selection, which sets PRINTER_ADDRESS and PRINTER_ID, and a
 * shared PDF uri.
 */
package com.obverel.pdfprinter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import honeywell.connection.ConnectionBase;
import honeywell.connection.Connection_Bluetooth;
import honeywell.printer.DocumentLP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class BlueActivity extends AppCompatActivity {

    private BluetoothAdapter iBluetoothAdapter;
    Uri uri;
    static boolean runningAlready = false;
    static boolean permissiongranted = false;
    private WebView blueBrowser;
    private Handler updateConversationHandler;
    /**
     * Number of paired printers that passed the filter in the last listBondedDevices call; the
     * STATE_ON status message reports it.
     */
    int Printercount = 0;

    /**
     * Set only by selectPrinter; while it is empty or blank, the print button refuses to start.
     */
    public static String PRINTER_ADDRESS = "";
    /**
     * Name part of the page's selection; getPrinterType matches its prefix or substrings to choose
     * width and type.
     */
    public static String PRINTER_ID = "";
    /**
     * Static and used by printTask: each run resets it to null, then stores, opens, writes to and
     * closes the Bluetooth connection.
     */
    static ConnectionBase conn = null;

    /**
     * Forwards Bluetooth radio state changes to the page's bluestatus function; any other state
     * leaves the page unchanged.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Bluetooth radio state changed
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (btState) {
                    case BluetoothAdapter.STATE_ON:
                        // The count comes from the last list the page asked for; turning the radio
                        // on does not rescan.
                        String mystring = "Found " + Printercount + " printer(s).";
                        blueBrowser.loadUrl("javascript:bluestatus('" + mystring + "')");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        blueBrowser.loadUrl("javascript:bluestatus('Bluetooth Radio is OFF')");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        blueBrowser.loadUrl("javascript:bluestatus('Bluetooth Radio is turning OFF')");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        blueBrowser.loadUrl("javascript:bluestatus('Bluetooth Radio is turning ON')");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Returns the installed package's versionCode, or 0 when the package lookup fails; the page
     * reads it through getVersion.
     */
    public static int getVersionCode(Context mContext) {
        PackageManager mPM = mContext.getPackageManager();
        PackageInfo mPI;
        try {
            mPI = mPM.getPackageInfo(mContext.getPackageName(), 0);
            return mPI.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The result stays cancelled for the caller, because no other setResult call appears in
        // this class.
        setResult(RESULT_CANCELED);
        context = this;
        iBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        updateConversationHandler = new Handler();
        /* Register the BroadcastReceiver */
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter); // Don't forget to unregister during onPause

        blueBrowser = findViewById(R.id.webview);
        blueBrowser.getSettings().setJavaScriptEnabled(true);
        // The page sees this object as the global Android; only methods annotated with
        // JavascriptInterface can be called from script.
        blueBrowser.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        blueBrowser.getSettings().setUserAgentString("Chrome");
        blueBrowser.clearCache(true);
        blueBrowser.getSettings().setDomStorageEnabled(true);
        blueBrowser.getSettings().setAllowFileAccess(true);
        blueBrowser.getSettings().setAllowFileAccessFromFileURLs(true);
        blueBrowser.loadUrl("file:///android_asset/www/blue.html");

        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TaskProgress blocks a second print while one runs; it is set just before execute
                // and cleared in onPostExecute on the UI thread.
                if (!TaskProgress) {
                    if (PRINTER_ADDRESS.trim().isEmpty()) {
                        CallSnack("Please select a printer first!");
                    } else {
                        if (uri != null) {
                            if (uri.toString().trim().length() > 0) {
                                // pprops[0] is the width as text and pprops[1] is the type code;
                                // the printTask constructor parses the width back into a number.
                                String[] pprops = getPrinterType();
                                TaskProgress = true;
                                new printTask(getApplicationContext(), uri, pprops[0], pprops[1], PRINTER_ADDRESS) {
                                    @Override
                                    protected void onProgressUpdate(String... message) {
                                        // Each progress update passes through the handler to
                                        // setstatus; only the first string of an update is shown.
                                        updateConversationHandler.post(new updateUIThread(message[0]));
                                    }

                                    @Override
                                    public void onPreExecute() {
                                        updateConversationHandler.post(new updateUIThread("Process start..."));
                                    }

                                    @Override
                                    public void onPostExecute(String result) {
                                        updateConversationHandler.post(new updateUIThread(result));
                                        TaskProgress = false;
                                        // Closes the screen only on the exact success string from
                                        // doInBackground, so any error message keeps the page open
                                        // for reading.
                                        if (options.AutoClose) {
                                            if (result.equals("Completed.")) {
                                                finish();
                                            }
                                        }
                                    }
                                }.execute();
                            } else
                                CallSnack("Not a valid PDF file!");
                        } else
                            CallSnack("Not a valid PDF file!");
                    }
                } else {
                    CallSnack("Attempt already in progress\nPlease wait for it to finish!");
                }
            }
        });
        // If the permission is refused, onRequestPermissionsResult closes the activity.
        isWriteStoragePermissionGranted();

        try {
            // Fills the static fields of options from the saved file, or creates the file with
            // both options false when it does not exist.
            options.getJson(getApplicationContext());
        } catch (IOException e) {
            blueBrowser.loadUrl("javascript:bluestatus('Error reading settings!')");
        }

        try {
            Intent intent = getIntent();
            String type = intent.getType();
            // getType is null when the launching intent carries no MIME type, and the resulting
            // NullPointerException is what brings up the usage hint.
            if (type.equals("application/pdf")) {
                // Only a PDF share sets uri; any other type leaves it null, and the print button
                // then reports an invalid file.
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } catch (NullPointerException e) {
            CallSnack("Please choose Share (or) Send after opening the PDF file and select PDFPrinter as target.");
        }
    }

    /**
     * Shows msg in a modal dialog that touching outside cannot close; only the CLOSE button
     * dismisses it.
     */
    public void CallSnack(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(BlueActivity.this)
                .setTitle("Hello there!")
                .setMessage(msg)
                .setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void isWriteStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                permissiongranted = true;
            } else {
                // Request code 1 is the only code used; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            permissiongranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked. Refusing it, or
        // a cancelled request with no results, closes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissiongranted = true;
        } else {
            finish();
        }
    }

    private static byte[] addToDataVault(byte[] vault, byte[] chunk) {
        byte[] result = null;
        // A single zero byte marks an empty vault, so the result is a copy of chunk alone.
        // Otherwise chunk is appended, so {5} and {1,2} give {5,1,2}.
        if ((vault.length == 1) && (vault[0] == 0)) {
            result = new byte[chunk.length];
            System.arraycopy(chunk, 0, result, 0, chunk.length);
        } else {
            result = new byte[vault.length + chunk.length];
            System.arraycopy(vault, 0, result, 0, vault.length);
            System.arraycopy(chunk, 0, result, vault.length, chunk.length);
        }
        return result;
    }

    /**
     * Returns {width, type} from the checks in this order, so the first match wins. PR2 and PR3
     * are prefix checks, while RP2, RP4 and RP3 match anywhere in the name. For example, "XRP4 1"
     * gives {"832","RP"}, and an unmatched name falls back to {"384","PB"}.
     */
    private String[] getPrinterType() {
        int printWidth = 384;
        String printerType = "PB";
        if (PRINTER_ID.startsWith("PR2")) {
            printWidth = 384;
            printerType = "PR";
        } else if (PRINTER_ID.startsWith("PR3")) {
            printWidth = 576;
            printerType = "PR";
        } else if (PRINTER_ID.contains("RP2")) {
            printWidth = 384;
            printerType = "RP";
        } else if (PRINTER_ID.contains("RP4")) {
            printWidth = 832;
            printerType = "RP";
        } else if (PRINTER_ID.contains("RP3")) {
            printWidth = 576;
            printerType = "RP";
        } else if (PRINTER_ID.startsWith("PB21") || PRINTER_ID.startsWith("PB22")) {
            printWidth = 384;
            printerType = "PB";
        } else if (PRINTER_ID.startsWith("PB31") || PRINTER_ID.startsWith("PB32")) {
            printWidth = 576;
            printerType = "PB";
        } else if (PRINTER_ID.startsWith("PB5")) {
            printWidth = 832;
            printerType = "PB";
        } else
            printWidth = 384;
        return new String[]{String.valueOf(printWidth), printerType};
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setup BT state change Listener
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter); // Don't forget to unregister during onPause
        // Reload the page
        blueBrowser.loadUrl("file:///android_asset/www/blue.html");
    }

    private void selectPrinter(String selection) {
        selection = selection.replace('\n', ' ').trim();
        // The last 17 characters, the length of a colon-separated Bluetooth address, become the
        // address, and the rest becomes the ID. That ID may end in a space, which the startsWith
        // and contains checks in getPrinterType tolerate.
        PRINTER_ADDRESS = selection.substring(selection.length() - 17);
        PRINTER_ID = selection.substring(0, (selection.length() - 17));
    }

    // -----------------------------------------------------------------
// update UI part (show the status message on the page)
// -----------------------------------------------------------------
    class updateUIThread implements Runnable {
        private String msg, callMethod;

        public updateUIThread(String str) {
            this.msg = str;
        }

        @Override
        public void run() {
            // Blank messages never reach the page; all others are trimmed before display.
            if (msg.trim().length() > 0) {
                setstatus(msg.trim());
            }
        }
    }

    private void setstatus(String message) {
        // call JavaScript; escape so the message stays inside the string literal
        String escaped = message.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        blueBrowser.loadUrl("javascript:setStatus('" + escaped + "')");
    }

    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String listBondedDevices() {
            String s = "";
            try {
                Set<BluetoothDevice> pairedDevices = iBluetoothAdapter.getBondedDevices();
                Printercount = 0;
                for (BluetoothDevice bt : pairedDevices) {
                    // A device must be in the imaging major class, and its name must start with
                    // PB5 or PR, or contain RP2 or RP4.
                    if ((bt.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) && (
                            bt.getName().startsWith("PB5") ||
                                    bt.getName().startsWith("PR") ||
                                    bt.getName().contains("RP2") ||
                                    bt.getName().contains("RP4"))
                            ) {
                        // Each entry is a name heading plus an address paragraph, HTML-encoded and
                        // followed by a semicolon, so the page can split entries on ';'.
                        s += "<h4><b>" + TextUtils.htmlEncode(bt.getName()) + "</b></h4><p>" + TextUtils.htmlEncode(bt.getAddress()) + "</p>;";
                        Printercount++;
                    }
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } finally {
                // Returning from finally gives whatever was built before an exception, and an
                // empty string if there is no Bluetooth adapter.
                return s;
            }
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // Shows the given text in a dialog that only OK dismisses.
            new AlertDialog.Builder(mContext).setTitle("HTML").setMessage(html).setPositiveButton(android.R.string.ok, null).setCancelable(false).create().show();
        }

        @JavascriptInterface
        public void callSetSFJson(boolean condition) {
            try {
                // Rewrites the file with the new SelectFirst and the current AutoClose; the field
                // changes only if the write succeeds.
                options.setJson(getApplicationContext(), "SelectFirst", condition, "AutoClose", options.AutoClose);
                options.SelectFirst = condition;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callSetACJson(boolean condition) {
            try {
                // Mirror of callSetSFJson: the field is updated only after both values are
                // written.
                options.setJson(getApplicationContext(), "SelectFirst", options.SelectFirst, "AutoClose", condition);
                options.AutoClose = condition;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getVersion() {
            return String.valueOf(getVersionCode(getApplicationContext()));
        }

        @JavascriptInterface
        public boolean getSFOption() {
            return options.SelectFirst;
        }

        @JavascriptInterface
        public boolean getACOption() {
            return options.AutoClose;
        }

        @JavascriptInterface
        public String getPDFpath() {
            // Gives the page an empty string, never null, when no PDF was shared.
            if (uri != null) {
                return uri.toString();
            } else
                return "";
        }

        @JavascriptInterface
        public void sendSelection(String selection) {
            // Raw page text is expected to be the device name, then a newline, then the address.
            selectPrinter(selection);
        }
    }

    /**
     * Drops the first 9 and the last 2 bytes, so a 20-byte input returns its bytes 9 to 17. The
     * input must be at least 11 bytes long.
     */
    public static byte[] GetTrimmed(byte[] input) {
        byte[] output;
        output = new byte[input.length - 11];
        System.arraycopy(input, 9, output, 0, input.length - 11);
        return output;
    }

    private boolean TaskProgress = false;

    private Handler m_handler = new Handler();

    public static class printTask extends AsyncTask<String, String, String> {
        Context context;
        Uri uri;
        int printWidth;
        String printerType;
        String printer_address;
        DocumentLP docLP;
        File file;
        byte[] printByte = new byte[0];

        public printTask(Context _context, Uri _uri, String _width, String _type, String _printer_address) {
            this.context = _context;
            this.uri = _uri;
            // The width arrives as text from getPrinterType and is parsed once here.
            this.printWidth = Integer.valueOf(_width);
            this.printerType = _type;
            this.printer_address = _printer_address;
        }

        /**
         * Runs in three stages: copy and render the PDF, connect, then send. An error in any stage
         * returns a message instead of "Completed.", and onPostExecute shows it.
         */
        protected String doInBackground(String... strings) {
            conn = null;
            InputStream input = null;
            OutputStream output = null;

            try {
                publishProgress("Starting PDF conversion...");
                input = context.getContentResolver().openInputStream(uri);
                try {
                    // The copy goes to the app-private PDFTemp directory under a fixed name, so
                    // each run overwrites the previous output.pdf.
                    File dir = context.getDir("PDFTemp", Context.MODE_PRIVATE);
                    if (!dir.exists())
                        dir.mkdirs();
                    file = new File(dir, "output.pdf");
                    //Copy the stream to the local file
                    output = new FileOutputStream(file);
                    byte buffer[] = new byte[1024];
                    int size = 0;
                    // The loop stops at end of stream, when read returns -1.
                    while ((size = input.read(buffer)) > 0) {
                        output.write(buffer, 0, size);
                    }
                } catch (Exception e) {
                    publishProgress("Error " + e.getMessage());
                    // The finally block below still runs after this return and closes both
                    // streams.
                    return "Error converting PDF";
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        input.close();
                    } catch (IOException e) {
                        publishProgress("Error " + e.getMessage());
                    }
                }
                docLP = new DocumentLP("!");
                // Renders the local copy at the width from getPrinterType; getDocumentData then
                // supplies the bytes to send.
                docLP.writePDF(file.getAbsolutePath(), printWidth);
            } catch (Exception e) {
                publishProgress("Error " + e.getMessage());
                return "Error converting PDF";
            }
            printByte = docLP.getDocumentData();
            // PR and RP types send the rendered data unchanged; PB and the fallback type are cut
            // by GetTrimmed.
            if (!printerType.equals("RP") && !printerType.equals("PR"))
                printByte = GetTrimmed(printByte);
            publishProgress("PDF conversion completed.");

            try {
                publishProgress("Connecting to : " + printer_address);
                conn = Connection_Bluetooth.createClient(printer_address, false);
            } catch (Exception e) {
                // Uses the exception's toString when it has no message, so the result is never
                // null for onPostExecute.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            boolean connected = false;
            // Makes up to three open attempts and stops after the first one that succeeds; each
            // failure is reported and followed by the next attempt.
            for (int attempt = 1; (attempt < 4) && !connected; attempt++) {
                if (!conn.getIsOpen()) {
                    try {
                        publishProgress("Printer connection attempt : " + String.valueOf(attempt));
                        conn.open();
                        connected = true;
                        publishProgress("Connected : " + printer_address);
                    } catch (Exception e) {
                        publishProgress("Error: Attempt " + String.valueOf(attempt) + " failed.");
                    }
                }
            }
            if (!connected) {
                return "Error: Unable to connect. Try again!";
            } else {
                conn.clearWriteBuffer();
                int maxLength = 1024;
                int totalLength = printByte.length;
                int sendLength = 0;
                int remainingLength = 0;
                int lastLength = 0;
                // Data over 10000 bytes goes in 9000-byte chunks, and smaller data in 1024-byte
                // chunks. For example, 25000 bytes go as 9000, 9000 and 7000, and 3000 bytes go as
                // 1024, 1024 and 952.
                if (totalLength > 10000) {
                    sendLength = 9000;
                } else
                    sendLength = maxLength;
                remainingLength = totalLength;
                lastLength = 0;
                int count = 1;
                publishProgress("Total bytes : " + String.valueOf(totalLength));
                while (lastLength < totalLength) {
                    // The last chunk shrinks to what remains, so lastLength ends exactly at
                    // totalLength and the loop stops.
                    sendLength = remainingLength < sendLength ? remainingLength : sendLength;
                    publishProgress("Sending bytes : " + String.valueOf(sendLength) + "  ..." + String.valueOf(count));
                    conn.write(printByte, lastLength, sendLength);
                    lastLength += sendLength;
                    remainingLength -= sendLength;
                    try {
                        // Spaces the chunk writes 100 ms apart.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count++;
                }
                try {
                    // Waits 500 ms after the last chunk before clearing the buffer and closing the
                    // connection.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                conn.clearWriteBuffer();
                conn.close();
                docLP = null;
                return "Completed.";
            }
        }
    }
}
