// Stand-in for Honeywell's printer SDK (package honeywell.connection), which no registry serves:
// only the members that PDFPrinter calls.
package honeywell.connection;

/**
 * A connection to a printer: opened, written to and closed by the app's print task.
 */
public abstract class ConnectionBase {

    public abstract boolean getIsOpen();

    public abstract void open() throws Exception;

    public abstract void clearWriteBuffer();

    public abstract void write(byte[] data, int offset, int length);

    public abstract void close();
}
