// Stand-in for Honeywell's printer SDK (package honeywell.printer), which no registry serves:
// only the members that PDFPrinter calls. Apache PDFBox renders the PDF.
package honeywell.printer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A raster document for a line printer: a 9-byte start sequence (the escape string, "RG", the row
 * width in bytes in 2 bytes and the row count in 4, big-endian), the rows, one bit a dot with the
 * first dot in the high bit and 1 for black, then a 2-byte end sequence (the escape string, "P").
 */
public class DocumentLP {

    private final String escape;
    private final ByteArrayOutputStream rows = new ByteArrayOutputStream();
    private int rowBytes;
    private int rowCount;

    public DocumentLP(String escape) {
        this.escape = escape;
    }

    /** Appends every page of the PDF at path, scaled to width dots across; throws when it is no PDF. */
    public void writePDF(String path, int width) throws IOException {
        rowBytes = width / 8;
        try (PDDocument pdf = Loader.loadPDF(new File(path))) {
            PDFRenderer renderer = new PDFRenderer(pdf);
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                PDPage page = pdf.getPage(i);
                float across = page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
                BufferedImage image = renderer.renderImage(i, width / across, ImageType.BINARY);
                for (int y = 0; y < image.getHeight(); y++) {
                    byte[] row = new byte[rowBytes];
                    for (int x = 0; x < Math.min(rowBytes * 8, image.getWidth()); x++) {
                        if ((image.getRGB(x, y) & 0xFFFFFF) == 0) {
                            row[x / 8] |= (byte) (0x80 >> (x % 8));
                        }
                    }
                    rows.write(row);
                    rowCount++;
                }
            }
        }
    }

    public byte[] getDocumentData() {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        document.writeBytes((escape + "RG").getBytes(StandardCharsets.US_ASCII));
        document.write(rowBytes >> 8);
        document.write(rowBytes);
        for (int shift = 24; shift >= 0; shift -= 8) {
            document.write(rowCount >> shift);
        }
        document.writeBytes(rows.toByteArray());
        document.writeBytes((escape + "P").getBytes(StandardCharsets.US_ASCII));
        return document.toByteArray();
    }
}
