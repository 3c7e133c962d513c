/*
 * Test helper: writes a minimal PDF with one page per argument. A page is a line of text, an
 * image of text when it starts with "@" (rendered headless, so only OCR can read it), or blank
 * when it is empty.
 */
package normetec;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Pdfs {
  static byte[] pdf(final String... pages) {
    System.setProperty("java.awt.headless", "true");
    // Object numbers are list index plus one. Slots 1 and 2 are placeholders for the catalog and
    // page tree, which are filled in once the kids are known, and the font becomes object 3.
    final var objects = new ArrayList<byte[]>(List.of(new byte[0], new byte[0],
      ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")));
    final var kids = new StringBuilder();
    for (final var page : pages) {
      var resources = "/Font << /F1 3 0 R >>";
      // The page text goes inside a PDF string as written.
      var content = page.isEmpty() ? "" : "BT /F1 12 Tf 72 720 Td (" + page + ") Tj ET";
      if (page.startsWith("@")) {
        // 1200 by 200 pixels drawn into 600 by 100 points is 144 dpi, the resolution Pdf renders.
        final var image = new BufferedImage(1200, 200, BufferedImage.TYPE_BYTE_GRAY);
        final var g = image.createGraphics();
        g.setColor(Color.WHITE); g.fillRect(0, 0, 1200, 200);
        g.setColor(Color.BLACK); g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
        g.drawString(page.substring(1), 40, 120);
        objects.add(stream("/Type /XObject /Subtype /Image /Width 1200 /Height 200 /ColorSpace /DeviceGray"
          + " /BitsPerComponent 8", ((DataBufferByte) image.getRaster().getDataBuffer()).getData()));
        // The image was just added, so the list size is its object number.
        resources = "/XObject << /I " + objects.size() + " 0 R >>";
        // The cm matrix scales the image to 600 by 100 points and places it at (6, 600).
        content = "q 600 0 0 100 6 600 cm /I Do Q";
      }
      objects.add(stream("", ascii(content)));
      // The content stream was added last, so the current size is its number.
      objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << " + resources
        + " >> /Contents " + objects.size() + " 0 R >>"));
      // The page itself is now the last object, so the size is its number.
      kids.append(objects.size()).append(" 0 R ");
    }
    objects.set(0, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
    objects.set(1, ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length + " >>"));
    final var out = new ByteArrayOutputStream();
    out.writeBytes(ascii("%PDF-1.4\n"));
    final var offsets = new StringBuilder();
    for (int i = 0; i < objects.size(); i++) {
      // Each xref entry holds a 10-digit byte offset; it is recorded before the object is written.
      offsets.append(String.format("%010d 00000 n \n", out.size()));
      out.writeBytes(ascii((i + 1) + " 0 obj\n"));
      out.writeBytes(objects.get(i));
      out.writeBytes(ascii("\nendobj\n"));
    }
    final int xref = out.size();
    // Entry 0 is the required free entry, so the xref count and /Size are one more than the number
    // of objects.
    out.writeBytes(ascii("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n" + offsets
      + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n"));
    return out.toByteArray();
  }

  private static byte[] stream(final String dictionary, final byte[] data) {
    final var out = new ByteArrayOutputStream();
    // /Length is the exact byte count of the data between the stream and endstream lines.
    out.writeBytes(ascii("<< " + dictionary + " /Length " + data.length + " >>\nstream\n"));
    out.writeBytes(data);
    out.writeBytes(ascii("\nendstream"));
    return out.toByteArray();
  }

  private static byte[] ascii(final String text) {
    return text.getBytes(StandardCharsets.US_ASCII);
  }
}
