/*
 * Turns a PDF into per-page text by running the pdfinfo, pdftotext, pdftoppm and tesseract
 * commands in a fresh temporary directory. pdfinfo gives the page count, pdftotext the full text
 * split at form feeds, and each blank page is rendered to an image and read by English OCR. Pages
 * record their extraction method with the names and byte limit Model checks on index rows. The
 * directory is removed whatever the outcome.
 */
package normetec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

final class Pdf {
  static final int MAX_PAGE = 262_144;
  /**
   * Multiline mode lets the anchors match at each line of the pdfinfo output.
   */
  private static final Pattern PAGE_COUNT = Pattern.compile("(?m)^Pages:\\s+(\\d+)\\s*$");
  record Page(int number, String method, String text) {}

  static List<Page> extract(final Path pdf) throws Exception {
    final var directory = Files.createTempDirectory("normetec-pdf-");
    try {
      final var path = pdf.toAbsolutePath().toString();
      final var information = run(directory, "pdfinfo", path);
      final var match = PAGE_COUNT.matcher(information);
      Wire.need(match.find(), "pdfinfo returned no page count");
      final int count = Integer.parseInt(match.group(1));
      // Same 1 to 1,000 range Model.decode accepts per document.
      Wire.need(count >= 1 && count <= 1_000, "page count outside reference limit");
      final var shown = run(directory, "pdftotext", "-enc", "UTF-8", "-eol", "unix", path, "-");
      // The -1 limit keeps trailing empty strings, so exactly one form feed must follow every page
      // and nothing may follow the last.
      final var fields = shown.split("\\f", -1);
      Wire.need(fields.length == count + 1 && fields[count].isEmpty(), "page extraction boundary mismatch");
      final var pages = new ArrayList<Page>();
      for (int page = 0; page < count; page++) {
        String method = "text";
        String text = fields[page].strip();
        if (text.isBlank()) {
          // Page numbers are one-based here; -singlefile writes scan.png, replacing the previous
          // page's image.
          run(directory, "pdftoppm", "-f", Integer.toString(page + 1), "-l", Integer.toString(page + 1),
            "-r", "144", "-gray", "-png", "-singlefile", path, directory.resolve("scan").toString());
          text = run(directory, "tesseract", directory.resolve("scan.png").toString(), "stdout",
            "-l", "eng", "--dpi", "144").strip();
          method = text.isBlank() ? "ocr-empty" : "ocr-eng";
        }
        // Checked in UTF-8 bytes after OCR as well.
        Wire.need(text.getBytes(StandardCharsets.UTF_8).length <= MAX_PAGE, "page text exceeds reference limit");
        pages.add(new Page(page + 1, method, text));
      }
      return pages;
    } finally {
      // Reverse order deletes files before the directories holding them.
      try (var files = Files.walk(directory)) {
        for (final var file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
      }
    }
  }

  /**
   * Every call overwrites the shared stdout and stderr files, so output is read before the next
   * call. LC_ALL=C fixes the locale the page-count pattern relies on.
   */
  private static String run(final Path directory, final String... command) throws Exception {
    final var out = directory.resolve("stdout");
    final var err = directory.resolve("stderr");
    final var builder = new ProcessBuilder(command).redirectOutput(out.toFile())
      .redirectError(err.toFile());
    builder.environment().put("LC_ALL", "C");
    final var process = builder.start();
    // After 40 seconds the process is killed and reaped before failing.
    if (!process.waitFor(40, TimeUnit.SECONDS)) {
      process.destroyForcibly(); process.waitFor();
      throw new IOException(command[0] + " exceeded the extraction time budget");
    }
    Wire.need(process.exitValue() == 0, command[0] + " failed");
    final var bytes = Wire.bounded(out, Wire.LIMIT);
    // Strict decoder: malformed UTF-8 throws rather than being replaced.
    return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString();
  }
}
