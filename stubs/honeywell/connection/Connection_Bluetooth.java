// Stand-in for Honeywell's printer SDK (package honeywell.connection), which no registry serves:
// only the members that PDFPrinter calls.
package honeywell.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/**
 * A printer reached over an RFCOMM socket with the serial-port profile.
 */
public class Connection_Bluetooth extends ConnectionBase {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private BluetoothSocket socket;

    private Connection_Bluetooth(String address) {
        this.address = address;
    }

    /**
     * Makes a client for the printer at address; nothing is connected until open(). The flag is
     * taken as callers give it and not used here.
     */
    public static Connection_Bluetooth createClient(String address, boolean flag) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IllegalArgumentException("Invalid Bluetooth address : " + address);
        }
        return new Connection_Bluetooth(address);
    }

    @Override
    public boolean getIsOpen() {
        return socket != null && socket.isConnected();
    }

    @Override
    public void open() throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(SERIAL_PORT);
        try {
            socket.connect();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /** Writes go straight to the socket, so no data waits in a buffer to be cleared. */
    @Override
    public void clearWriteBuffer() {
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        try {
            socket.getOutputStream().write(data, offset, length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // The socket is dropped either way.
        }
        socket = null;
    }
}
