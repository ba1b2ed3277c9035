/*
 * Lets the user pick a paired Bluetooth printer and print a PDF that was shared to the activity.
 * onCreate fills the list from bonded devices, reads the shared URI from the launching intent and
 * wires the button, while a list click stores the chosen printer's name and address in static
 * fields. On a button press, getPrinterType maps the list entry to a print width and model, and
 * printTask copies the PDF to private storage, renders it with DocumentLP, tries up to three times
 * to connect, and writes the bytes in chunks. Progress strings reach the status TextView through a
 * main-thread Handler, and TaskProgress blocks a second job until the first job's onPostExecute
 * clears it.
 */
package com.obverel.pdfprinter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import honeywell.connection.ConnectionBase;
import honeywell.connection.Connection_Bluetooth;
import honeywell.printer.DocumentLP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * Filled by the list click listener from the tapped row. Both fields stay empty until a
     * printer row is clicked.
     */
    public static String PRINTER_ADDRESS="";
    public static String PRINTER_ID="";
    public static ArrayAdapter<String> PrintersArrayAdapter;
    TextView status,textView,Version;
    public ListView newDevicesListView;
    private BluetoothAdapter iBluetoothAdapter;
    Uri uri;
    private Handler updateConversationHandler;

    static boolean runningAlready = false;
    /**
     * Shared with the static printTask, which resets it to null at the start of each run before
     * creating, opening and closing a connection.
     */
    static ConnectionBase conn;

    /**
     * True from the moment a print task starts until its onPostExecute runs. While it is set, the
     * button only shows a wait message.
     */
    private boolean TaskProgress  = false;
    static boolean permissiongranted = false;
    /**
     * Created with the activity on the main thread, so Runnables posted here from the background
     * task run on the UI thread.
     */
    private Handler m_handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Each entry is the string "name\naddress" built in scanForPrinter. Single-choice mode is
        // what lets getCheckedItemPosition report the selection.
        PrintersArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_m_chice);
        newDevicesListView =  findViewById(R.id.bluelist);
        newDevicesListView.setAdapter(PrintersArrayAdapter);
        newDevicesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        newDevicesListView.setOnItemClickListener(iBluetoothListClickListener);


        iBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        updateConversationHandler = new Handler();
        status = findViewById(R.id.statusText);
        textView = findViewById(R.id.pdfpathTView);
        Version = findViewById(R.id.aboutTView);
        Version.setText("Version : " +String.valueOf(getVersionCode(getApplicationContext())));
        // The permission check runs before scanning. A denial ends the activity in
        // onRequestPermissionsResult.
        isWriteStoragePermissionGranted();
        scanForPrinter();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TaskProgress == false) {
                    int selPrinter = newDevicesListView.getCheckedItemPosition();
                    // -1 means no row has been checked yet.
                    if(selPrinter == -1){
                        CallSnack("Please select a printer first!");
                    }
                    else {
                        // PRINTER_ID keeps the newline that came before the address, so the name
                        // and the address appear on separate lines.
                        updateConversationHandler.post(new updateUIThread("Selected Printer :\n"+MainActivity.PRINTER_ID+MainActivity.PRINTER_ADDRESS));

                        // The path field is filled only when the launch intent carried a PDF, so
                        // an empty field means there is no URI to print.
                        if(textView.getText().toString().trim().length() >0){

                            // printerInfo[0] is the width string and printerInfo[1] is the model,
                            // in the constructor's width-then-type order.
                            String[] printerInfo = getPrinterType(selPrinter);
                            TaskProgress = true;
                            // These overrides run on the UI thread. onPostExecute always receives
                            // one final status string and clears TaskProgress so another job can
                            // start.
                            new printTask(getApplicationContext(), uri, printerInfo[0], printerInfo[1], PRINTER_ADDRESS) {
                                @Override
                                protected void onPreExecute() {
                                    DisplayPrintingStatusMessage("Process start...");
                                }
                                @Override
                                protected void onProgressUpdate(String... values) {

                                    DisplayPrintingStatusMessage(values[0]);
                                }
                                @Override
                                protected void onPostExecute(String s) {
                                    DisplayPrintingStatusMessage(s);
                                    TaskProgress = false;
                                }
                            }.execute();
                        }
                        else{
                            CallSnack("Not a valid PDF file!");
                        }
                    }
                } else{
                    CallSnack( "Attempt already in progress\nPlease wait for it to finish!");
                }
            }
        });

        // A launch with no MIME type throws a NullPointerException on type.equals, as does a PDF
        // intent with no EXTRA_STREAM on uri.toString. Either way the user sees the how-to dialog,
        // and the path field stays empty.
        try{
            Intent intentValue = getIntent();
            String type = intentValue.getType();
            if (type.equals("application/pdf")) {
                uri = intentValue.getParcelableExtra(Intent.EXTRA_STREAM);
                textView.setText(uri.toString());
            }
        }
        catch (NullPointerException ne){
            CallSnack("Please choose Share (or) Send after opening the PDF file and select PDFPrinter as target.");
        }
    }

    public void DisplayPrintingStatusMessage(final String MsgStr)
    {
        // Lets the background task's callbacks hand any string to the UI thread without touching
        // views directly.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                setstatus(MsgStr);
            }
        });
    }

    public void setstatus(String robject){
        // Blank or whitespace-only messages are ignored, so the previous status stays visible.
        if(robject.trim().length() > 0) {
            status.setText(robject);
        }
    }

    private void scanForPrinter(){

        runningAlready = true;

        // The list is rebuilt from scratch on every scan, so earlier entries never linger.
        PrintersArrayAdapter.clear();
        int count = 0;
        Set<BluetoothDevice> pairedDevices =iBluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            // Add the name and address to an array adapter to show in a ListView
            try {
                // Only devices whose major class is imaging, and whose name starts with PB5 or PR
                // or contains RP2 or RP4, are listed. A device with no class or no name throws,
                // and the catches below skip it.
                if(device.getBluetoothClass().getMajorDeviceClass() == android.bluetooth.BluetoothClass.Device.Major.IMAGING){
                    String pname = device.getName();
                    if(pname.startsWith("PB5")  || pname.startsWith("PR") || pname.contains("RP2") || pname.contains("RP4")){
                        PrintersArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                        count++;
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // count counts only the devices that pass the filter, so paired devices that are not
        // printers still trigger this message.
        if(count <1)
            setstatus("Looks like you have not paired any printer!\nPair a printer first!");
    }

    private AdapterView.OnItemClickListener iBluetoothListClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // A colon-separated Bluetooth address is always 17 characters (six hex pairs and five
            // colons), so the last 17 characters are the address. Everything before them,
            // including the trailing newline, becomes PRINTER_ID.
            final String info = ((TextView) v).getText().toString();
            PRINTER_ADDRESS = info.substring(info.length() - 17);
            PRINTER_ID      = info.substring(0,info.length() - 17);
        }
    };

    /**
     * Trims the message before showing it and drops it if nothing is left.
     */
    class updateUIThread implements Runnable {
        private String msg;

        public updateUIThread(String str) {
            this.msg = str;
        }

        @Override
        public void run() {
            if(msg.trim().length() > 0)
                setstatus(msg.trim());
        }
    }

    /**
     * Shows the message in a modal AlertDialog. Touching outside the dialog does not close it; the
     * CLOSE button does.
     */
    public void CallSnack(String message) {
        final AlertDialog mainAlertDialog = new AlertDialog.Builder(this)
                .setTitle("Hello there!")
                .setMessage(message)
                .setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        mainAlertDialog.setCanceledOnTouchOutside(false);
        mainAlertDialog.show();
    }

    public  void isWriteStoragePermissionGranted() {
        // Below Android M, permissions are granted at install time, so the permission is treated
        // as already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                permissiongranted = true;
            } else {
                // Request code 1. The answer arrives asynchronously in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
        else {
            permissiongranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is read. A denial, or a
        // cancelled request with no results, closes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissiongranted = true;
        }
        else{
            finish();
        }
    }

    /**
     * Runs the whole job off the UI thread. Each progress update carries one string, and the value
     * doInBackground returns becomes the final status that onPostExecute shows.
     */
    public static class printTask extends AsyncTask<String, String, String> {
        File file;
        byte[] printByte = new byte[0];
        DocumentLP docLP;
        Context context;
        Uri uri;
        int printWidth;
        String printerType;
        String printer_address;

        public printTask(Context context, Uri uri, String width, String type, String address) {
            this.context = context;
            this.uri = uri;
            // Integer.valueOf throws NumberFormatException on a non-numeric width. getPrinterType
            // supplies only digit strings.
            this.printWidth = Integer.valueOf(width);
            this.printerType = type;
            this.printer_address = address;
        }

        @Override
        protected String doInBackground(String... params) {

            boolean connected = false;
            InputStream fin = null;
            OutputStream out = null;
            conn = null;

            try {
                publishProgress("Starting PDF conversion...");
                // Opens the shared content through the ContentResolver. A failure here falls to
                // the outer catch and ends the task with the conversion error.
                fin = context.getContentResolver().openInputStream(uri);
                // A failed copy reports the error and ends the task before any conversion.
                try {
                    //---output path---
                    File dir = context.getDir("PDFTemp",Context.MODE_PRIVATE);
                    if(!dir.exists())
                        dir.mkdirs();
                    file = new File(dir, "output" + ".pdf");
                    out = new FileOutputStream(file);

                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at the end of the stream, which stops the loop.
                    while ((len = fin.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    publishProgress("Error "+ e.getMessage());
                    return "Error converting PDF";
                } finally {//close output stream
                    // Both streams are closed even after a copy error. A failure while closing is
                    // only reported as progress, and conversion still goes on.
                    try {
                        if (out != null) {
                            out.close();
                        }
                        fin.close();
                    } catch (IOException ec) {
                        publishProgress("Error "+ ec.getMessage());
                    }
                }

                // DocumentLP renders the copied file at printWidth. The rendered bytes are fetched
                // after this try block.
                docLP = new DocumentLP("!");
                docLP.writePDF(file.getAbsolutePath(), printWidth);
            }
            catch (Exception ex){
                publishProgress("Error "+ ex.getMessage());
                return "Error converting PDF";
            }

            printByte = docLP.getDocumentData();

            // Only the PB models get trimmed; RP and PR data is sent exactly as rendered.
            if(!printerType.equals("RP") && !printerType.equals("PR")){
                printByte = GetTrimmed(printByte);
            }

            publishProgress("PDF conversion completed.");

            try{
                publishProgress("Connecting to : " + printer_address);
                // If the client cannot be created, the exception message (or, without one, the
                // exception itself) becomes the task's final status.
                conn = Connection_Bluetooth.createClient(printer_address,false);
            } catch (Exception ex) {
                // Falling back to toString keeps the final status from being null when the
                // exception has no message.
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }

            // Up to three open attempts. On success, counter is set to 4 and then incremented to
            // 5, which ends the loop at once; each failure just moves on to the next attempt.
            int counter = 1;
            while(counter<4) {
                if(conn.getIsOpen() == false){
                    try {
                        publishProgress("Printer connection attempt : " + String.valueOf(counter));
                        conn.open();
                        connected = true;
                        publishProgress("Connected : " + printer_address);
                        counter = 4;
                    } catch (Exception exc) {
                        publishProgress("Error: Attempt "+String.valueOf(counter)+" failed.");
                    }
                }
                counter++;
            }

            // Chunking example: 25000 bytes gives chunk size 9000 and sends 9000, 9000 and then
            // 7000. 5000 bytes keeps 1024 and sends four 1024-byte chunks plus one of 904.
            if(connected == true) {
                conn.clearWriteBuffer();
                int maxBufferSize = 1024;
                int bytesAvailable = printByte.length;

                // The test is strict, so exactly 10000 bytes still goes out in 1024-byte chunks.
                if (bytesAvailable > 10000) {
                    maxBufferSize = 9000;
                }

                int bufferSize = bytesAvailable;
                int offset     = 0;
                int noOfBytes  = 0;
                int chunkNo    = 1;

                publishProgress("Total bytes : " + String.valueOf(bytesAvailable));

                while (noOfBytes < bytesAvailable) {
                    // Shrinks the last chunk to the bytes that remain, so the write never reads
                    // past the end of printByte.
                    if (bufferSize < maxBufferSize)
                        maxBufferSize = bufferSize;

                    publishProgress("Sending bytes : " + String.valueOf(maxBufferSize) + "  ..." + String.valueOf(chunkNo));
                    conn.write(printByte, offset, maxBufferSize);

                    offset = offset + maxBufferSize;
                    bufferSize = bufferSize - maxBufferSize;
                    noOfBytes = noOfBytes + maxBufferSize;

                    try {
                        // A 100 ms pause follows every chunk before the next write.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    chunkNo++;
                }
                //  --Wait before close
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                return "Error: Unable to connect. Try again!";
            }
            // Clears and closes the shared connection and drops the document before reporting
            // success.
            conn.clearWriteBuffer();
            conn.close();
            docLP   = null;
            return "Completed.";
        }
    }

    /**
     * The checks run in order and the first match wins. PR2 and PR3 are tested by prefix, and RP2,
     * RP4 and RP3 anywhere in the entry. Any name that matches nothing, such as a PR name other
     * than PR2 or PR3, falls back to width 384 and model PB. For example, an entry starting with
     * PB31 gives {"576", "PB"}.
     */
    private String[] getPrinterType(int index){
        final String info  = newDevicesListView.getItemAtPosition(index).toString();//  Index is selected Item's Position

        String PrinterModel  = "";
        String PrinterWidth  = "";

        if(info.startsWith("PR2")){
            PrinterWidth = "384";
            PrinterModel  = "PR";
        }
        else if(info.startsWith("PR3")){
            PrinterWidth = "576";
            PrinterModel ="PR";
        }
        else if(info.contains("RP2")){
            PrinterWidth = "384";
            PrinterModel ="RP";
        }
        else if(info.contains("RP4")){
            PrinterWidth = "832";
            PrinterModel ="RP";
        }
        else if(info.contains("RP3")){
            PrinterWidth = "576";
            PrinterModel ="RP";
        }
        else if(info.startsWith("PB21") || info.startsWith("PB22")){
            PrinterWidth = "384";
            PrinterModel ="PB";
        }
        else if(info.startsWith("PB31") || info.startsWith("PB32")){
            PrinterWidth = "576";
            PrinterModel ="PB";
        }
        else if(info.startsWith("PB5")){
            PrinterWidth = "832";
            PrinterModel ="PB";
        }
        else{
            PrinterWidth = "384";
            PrinterModel ="PB";
        }
        return new String[]{ PrinterWidth, PrinterModel };
    }

    private static byte[] addToDataVault(byte[] vault, byte[] chunk) {
        byte[] result = null;
        if (vault.length == 1 && vault[0] == 0) {
            result = new byte[chunk.length];
            System.arraycopy(chunk, 0, result, 0, chunk.length);
        } else {
            result = new byte[(vault.length + chunk.length)];
            System.arraycopy(vault, 0, result, 0, vault.length);
            System.arraycopy(chunk, 0, result, vault.length, chunk.length);
        }
        return result;
    }

    /**
     * Needs at least 11 bytes; a shorter input makes the array size negative and throws. For 100
     * input bytes, the result holds 89 bytes, copied from indexes 9 through 97.
     */
    public static byte[] GetTrimmed(byte[] input) {
        // Drops the 9 leading and 2 trailing bytes
        byte[] output = new byte[input.length - 11];
        System.arraycopy(input, 9, output, 0, input.length - 11);
        return output;
    }

    /**
     * Returns 0 when the package manager cannot find this app's own package, so the version label
     * then shows 0.
     */
    public static int getVersionCode(Context context){
        PackageManager pm   = context.getPackageManager();
        int versionCode     = 0 ;
        try {
            PackageInfo pi  = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        return versionCode;
    }
}
