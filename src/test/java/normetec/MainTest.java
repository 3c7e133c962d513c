/*
 * One test per command, run through Main.main as a user runs it, over one archive of two PDFs
 * whose three peers serve from child processes; then the rules those commands rest on. Error
 * statuses end the JVM, so they are checked in a child process.
 */
package normetec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
  /**
   * Three pages: a text line, a page drawn as an image because of the "@" prefix, and a blank
   * page. This is why build reports pages=3 for this document.
   */
  static final byte[] A = Pdfs.pdf("Archive preservation keeps railway records", "@Weather records of rain", "");
  static final byte[] B = Pdfs.pdf("Train timetable for the railway", "Railway records");
  /**
   * Picks the score, document id and page out of each output line that starts with "hit ". The
   * hits helper joins these three into "score doc page" strings, so hit lists can be compared as
   * plain lists.
   */
  static final Pattern HIT = Pattern.compile("(?m)^hit score=(\\d+) doc=(\\w+) page=(\\d+) ");
  /**
   * The fields below are shared by every test. A test that changes the archive or a peer's files
   * puts the bytes back, so the tests that follow still see the state build left.
   */
  @TempDir static Path temp;
  static Path root;
  static String pin;
  static String built;
  static Model.Context context;
  /**
   * Indexed by peer number; down swaps in a new process for a peer after restarting it.
   */
  static final Process[] peers = new Process[3];

  @BeforeAll static void buildAndServe() throws Exception {
    Files.write(temp.resolve("a.pdf"), A);
    Files.write(temp.resolve("b.pdf"), B);
    root = temp.resolve("archive");
    // a.pdf is passed twice, so the test after it can check that a repeated PDF is stored once.
    // freePorts(3) returns the first of three consecutive free ports for the three peers.
    built = main("build", root, 2, 3, freePorts(3), temp.resolve("a.pdf"), temp.resolve("b.pdf"), temp.resolve("a.pdf"));
    // strip drops the trailing line break, so the pin can be passed as an argument and compared as
    // written.
    pin = Files.readString(root.resolve("pin.txt")).strip();
    context = Model.load(root, pin);
    // A hook rather than @AfterAll, so the peers also stop when a failing command exits the JVM.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> Arrays.stream(peers).filter(Objects::nonNull)
      .forEach(Process::destroy)));
    // The peers start only after the hook is registered, so every started process is covered by
    // it. serve blocks until each peer prints its ready line.
    for (int peer = 0; peer < 3; peer++) peers[peer] = serve(peer);
  }

  @Test void selfTest() {
    assertEquals("crypto self-test OK; signed audit acceptance and rejection OK\n", main("self-test"));
  }

  @Test void buildStoresEachPdfOnceWithOnePeerDirectoryPerPeer() throws Exception {
    // Three paths were given, but only two document lines appear, because a.pdf repeats.
    assertEquals(2, built.lines().filter(line -> line.startsWith("document=")).count());
    assertTrue(built.contains("document=" + id(A) + " pages=3 a.pdf\n"));
    assertTrue(Files.isRegularFile(root.resolve("snapshot.bin")));
    final var rows = new ArrayList<String>();
    // Decodes each peer's index block. The rows from all three peers together cover every page of
    // both documents.
    for (int peer = 0; peer < 3; peer++)
      for (final var row : Model.block(context.manifest(), peer, object(peer, context.manifest().indexes().get(peer))))
        rows.add(row.method() + ":" + row.text());
    // Each page kind gets its own method: a text page comes back as "text", and the blank page
    // comes back as "ocr-empty" with empty text.
    assertTrue(rows.containsAll(List.of("text:Train timetable for the railway", "ocr-empty:")), rows::toString);
    // The image page can only be read through OCR, so its row carries the "ocr-eng" method.
    assertTrue(rows.stream().anyMatch(row -> row.startsWith("ocr-eng:Weather")), rows::toString);
  }

  @Test void buildNetTakesHttpsEndpointsFromAFile() throws Exception {
    final var endpoints = Files.writeString(temp.resolve("endpoints.txt"), "https://127.0.0.1:8443\nhttps://localhost:8444\n");
    // Two endpoint lines give two peers, and the output reports n=2.
    assertTrue(main("build-net", temp.resolve("net"), 1, endpoints, temp.resolve("b.pdf")).contains(" k=1 n=2\n"));
    final var net = Model.load(temp.resolve("net"), Files.readString(temp.resolve("net/pin.txt")).strip());
    assertEquals("https://localhost:8444", net.manifest().peers().get(1).endpoint());
    // The same file now holds a plain http endpoint, which makes build-net exit with status 2.
    Files.writeString(endpoints, "http://127.0.0.1:8443\n");
    assertTrue(fails(2, "build-net", temp.resolve("net-http"), 1, endpoints, temp.resolve("b.pdf"))
      .contains("normetec: network endpoints require HTTPS"));
  }

  @Test void serveAnswersObjectsAuditAndHelloAndNothingElse() throws Exception {
    final int port = freePorts(1);
    // The port is passed explicitly here. main returns once the ready line is printed, and the
    // requests that follow show the server keeps answering in this JVM.
    assertEquals("ready peer=0 port=" + port + "\n", main("serve", root, pin, root.resolve("peer-0"), port));
    final var base = "http://127.0.0.1:" + port;
    final var index = context.manifest().indexes().get(0);
    assertArrayEquals(object(0, index), http("GET", base + "/obj/" + index).body());
    assertArrayEquals(Files.readAllBytes(root.resolve("peer-0/audit.bin")), http("GET", base + "/audit").body());
    // The challenge is 64 hex characters. The reply only opens under peer 0's key with the "hello"
    // label, and it names the current snapshot.
    final var hello = Wire.open("hello", http("GET", base + "/hello/" + "ab".repeat(32)).body(), Model.key(context, 0));
    assertTrue(new String(hello, StandardCharsets.UTF_8).contains(context.snapshot()));
    // Only known object ids are served; an all-zero id gets 404, as does a request for the peer's
    // key file.
    assertEquals(404, http("GET", base + "/obj/" + "0".repeat(64)).statusCode());
    assertEquals(404, http("GET", base + "/peer-key.pk8").statusCode());
    // A POST gets 405, and so does a GET with a query string, even on a known path.
    assertEquals(405, http("POST", base + "/audit").statusCode());
    assertEquals(405, http("GET", base + "/audit?since=1").statusCode());
  }

  @Test void inspectPrintsWhatBuildPrinted() {
    assertEquals(built, main("inspect", root, pin));
  }

  @Test void probeVerifiesTheChallengeAndTheAuditTrail() {
    assertEquals("verified challenge and signed audit peer=1\n", main("probe", root, pin, 1));
  }

  @Test void auditPinsACursorAndRefusesARolledBackTrail() throws Exception {
    final var cursor = temp.resolve("cursor-2");
    final var trail = root.resolve("peer-2/audit.bin");
    final var before = Files.readAllBytes(trail);
    // The cursor file pins the trail head. Build left 4 events on peer 2's trail, and one appended
    // event makes 5.
    assertTrue(main("audit", root, pin, 2, cursor).startsWith("audit size=4 head="));
    Audit.append(root.resolve("peer-2"), context, 2, "store", "e".repeat(64), key(2));
    assertTrue(main("audit", root, pin, 2, cursor).startsWith("audit size=5 head="));
    // Writing back the 4-event trail puts it behind the pinned cursor, so audit exits with status
    // 2. It also restores peer 2's trail for the later tests.
    Files.write(trail, before);
    assertTrue(fails(2, "audit", root, pin, 2, cursor).contains("normetec: audit rollback"));
  }

  @Test void newJobThenPollRanksHitsAndGoesPartialWithAPeerDown() throws Throwable {
    final var job = temp.resolve("job");
    assertEquals("job=" + job.toAbsolutePath() + "\n", main("new-job", root, pin, "hybrid", "railway records", 5, job));
    final var complete = main("poll", job);
    assertTrue(complete.startsWith("status=COMPLETE coverage=3/3 slots=[0, 1, 2] snapshot=" + context.snapshot()));
    // Hits come sorted by score. B page 2 holds both query words and comes first.
    assertEquals(List.of("2000000 " + id(B) + " 2", "1707106 " + id(A) + " 1", "1000000 " + id(B) + " 1"), hits(complete));
    // This is the peer whose partition holds B's first page. Stopping it must drop exactly the
    // hits that partition maps to that peer.
    final int down = Model.partition(id(B), 1, 3);
    // A fresh job, since the first one's cache already holds every index block.
    main("new-job", root, pin, "hybrid", "railway records", 5, temp.resolve("job-down"));
    down(down, () -> {
      final var partial = main("poll", temp.resolve("job-down"));
      assertTrue(partial.startsWith("status=PARTIAL coverage=2/3 "));
      // The expected partial result is the complete result, minus the hits whose partition is the
      // stopped peer.
      final var surviving = hits(complete).stream().filter(hit -> Model.partition(hit.split(" ")[1],
        Integer.parseInt(hit.split(" ")[2]), 3) != down).toList();
      // This guards against a trivially empty comparison: the top hit must survive the outage.
      assertTrue(surviving.contains("2000000 " + id(B) + " 2"));
      assertEquals(surviving, hits(partial));
    });
  }

  @Test void restoreReturnsThePdfAlsoWithOnePeerDown() throws Throwable {
    final var out = temp.resolve("restored.pdf");
    // Each run gets its own fresh cache directory, so the second run cannot reuse fragments the
    // first one fetched.
    assertEquals("status=RESTORED bytes=" + A.length + " doc=" + id(A) + "\n",
      main("restore", root, pin, id(A), temp.resolve("cache-restore"), out));
    assertArrayEquals(A, Files.readAllBytes(out));
    // Deleting the output means the next check proves the run with peer 0 down wrote the file
    // itself.
    Files.delete(out);
    // With k=2 of three fragments, the two remaining peers are enough to rebuild A.
    down(0, () -> main("restore", root, pin, id(A), temp.resolve("cache-down"), out));
    assertArrayEquals(A, Files.readAllBytes(out));
  }

  @Test void repairRebuildsADamagedFragmentAndLogsIt() throws Exception {
    final var fragments = context.manifest().document(id(B)).fragments();
    // Fragment slot 1 lives under peer 1, and a single byte replaces its content.
    final var damaged = root.resolve("peer-1/objects").resolve(fragments.get(1));
    final var good = Files.readAllBytes(damaged);
    Files.write(damaged, new byte[] {1});
    // With peer 2's copy gone too, only one of the k=2 fragments verifies.
    final var missing = root.resolve("peer-2/objects").resolve(fragments.get(2));
    final var kept = Files.readAllBytes(missing);
    Files.delete(missing);
    final var cache = temp.resolve("cache-repair");
    // Status 3 with WAITING shows that repair refuses to rebuild from fewer than k valid
    // fragments.
    assertTrue(fails(3, "repair", root, pin, id(B), cache, root.resolve("peer-1")).contains("status=WAITING valid=1/2"));
    // Once peer 2's copy is back, two fragments verify and repair can rebuild slot 1.
    Files.write(missing, kept);
    assertEquals("status=REPAIRED peer=1 fragment=" + fragments.get(1) + "\n",
      main("repair", root, pin, id(B), cache, root.resolve("peer-1")));
    assertArrayEquals(good, Files.readAllBytes(damaged));
    // The trail is verified from the genesis head. Its last entry must be a repair event that
    // names the rebuilt fragment.
    final var entries = Audit.verify(context.snapshot(), 1, Model.key(context, 1),
      Files.readAllBytes(root.resolve("peer-1/audit.bin")), Audit.GENESIS).entries();
    final var last = new String(Wire.open("audit-event", entries.get(entries.size() - 1), Model.key(context, 1)),
      StandardCharsets.UTF_8);
    assertTrue(last.contains("repair") && last.contains(fragments.get(1)));
  }

  @Test void aRejectedCacheCopyIsRefetched() throws Exception {
    final var cache = temp.resolve("cache-rejected");
    final var fragment = context.manifest().document(id(B)).fragments().get(0);
    final var cached = cache.resolve("objects").resolve(fragment);
    Files.createDirectories(cached.getParent());
    // A one-byte cache entry cannot pass the fragment check, so restore has to fetch the fragment
    // from a peer.
    Files.write(cached, new byte[] {1});
    main("restore", root, pin, id(B), cache, temp.resolve("b-restored.pdf"));
    assertArrayEquals(B, Files.readAllBytes(temp.resolve("b-restored.pdf")));
    // The bad cache entry is overwritten with peer 0's copy.
    assertArrayEquals(object(0, fragment), Files.readAllBytes(cached));
  }

  @Test void erasureDecodesFromAnyKShardsAndRefusesARepeatedSlot() throws Exception {
    final var coder = new Erasure(3, 5);
    final var value = "ten bytes!".getBytes(StandardCharsets.US_ASCII);
    final var shards = coder.encode(value);
    // Covers all ten ways to choose 3 of the 5 shards. Each set is passed in the order c, a, b, so
    // decoding must follow the slot numbers rather than the array order. The length 10 is the byte
    // count of the value.
    for (int a = 0; a < 5; a++) for (int b = a + 1; b < 5; b++) for (int c = b + 1; c < 5; c++)
      assertArrayEquals(value, coder.decode(new int[] {c, a, b}, new byte[][] {shards[c], shards[a], shards[b]}, 10));
    // Slot 1 given twice counts as only two distinct shards out of the three needed.
    refuses("invalid fragment slot", () -> coder.decode(new int[] {1, 1, 2}, new byte[][] {shards[1], shards[1], shards[2]}, 10));
  }

  @Test void blockAndFragmentRefuseTamperedOrMisplacedObjects() throws Exception {
    final var m = context.manifest();
    final var index = object(0, m.indexes().get(0));
    final var tampered = index.clone();
    // Flipping the last byte breaks the digest check for slot 0.
    tampered[tampered.length - 1] ^= 1;
    refuses("index digest mismatch", () -> Model.block(m, 0, tampered));
    // An untouched block is also refused when checked against another slot's digest.
    refuses("index digest mismatch", () -> Model.block(m, 1, index));
    // This manifest lists slot 0's id at slot 1 as well. The digest then matches, so the refusal
    // has to come from the slot check.
    final var moved = new Model.Manifest(m.archive(), m.k(), m.peers(), m.docs(),
      List.of(m.indexes().get(0), m.indexes().get(0), m.indexes().get(2)));
    refuses("wrong index slot", () -> Model.block(moved, 1, index));
    final var doc = m.document(id(A));
    final var coder = new Erasure(m.k(), m.n());
    final var fragment = object(0, doc.fragments().get(0));
    // Slot 0's stored fragment checks out and equals shard 0 of a fresh encoding of A.
    assertArrayEquals(coder.encode(A)[0], Model.fragment(doc, 0, coder, fragment));
    refuses("fragment digest mismatch", () -> Model.fragment(doc, 1, coder, fragment));
    // The same trick as the moved manifest, applied to fragment ids.
    final var misplaced = new Model.Document(doc.id(), doc.label(), doc.length(), doc.pages(),
      List.of(doc.fragments().get(0), doc.fragments().get(0), doc.fragments().get(2)));
    refuses("wrong fragment", () -> Model.fragment(misplaced, 1, coder, fragment));
  }

  @Test void rankScoresOrdersAndBreaksTiesInEachMode() throws Exception {
    final var a1 = new Model.Row("a", 1, "text", "Train and rain");
    final var a2 = new Model.Row("a", 2, "text", "railway");
    final var b1 = new Model.Row("b", 1, "text", "TRAIN");
    final var b2 = new Model.Row("b", 2, "text", "weather");
    // The rows are given in reverse order, so the document-then-page order in the results comes
    // from rank itself.
    final var rows = List.of(b2, b1, a2, a1);
    // The keyword match ignores case: "TRAIN" in b1 matches the query "train". The tie between a1
    // and b1 is broken by document.
    assertEquals(List.of(new Model.Ranked(a1, 1_000_000), new Model.Ranked(b1, 1_000_000)),
      Model.rank(rows, "keyword", "train", 5));
    assertEquals(List.of(new Model.Ranked(a2, 1_000_000), new Model.Ranked(b1, 1_000_000),
      new Model.Ranked(a1, 707_106)), Model.rank(rows, "semantic", "train", 5));
    // The limit of 2 cuts the hybrid list after its two best rows.
    assertEquals(List.of(new Model.Ranked(b1, 2_000_000), new Model.Ranked(a1, 1_707_106)),
      Model.rank(rows, "hybrid", "train", 2));
    // A query made only of spaces and punctuation has no token and is refused.
    refuses("query has no searchable token", () -> Model.rank(rows, "keyword", " ?! ", 5));
  }

  @Test void auditVerifyRefusesATamperedSealARollbackAndAFork() throws Exception {
    final var key = Model.key(context, 0);
    final var base = Files.readAllBytes(root.resolve("peer-0/audit.bin"));
    final var trails = new ArrayList<byte[]>();
    // Builds two trails that share peer 0's base and then fork, each with one extra event about a
    // different subject.
    for (final var subject : List.of("a", "b")) {
      final var dir = Files.createDirectories(temp.resolve("trail-" + subject));
      Files.write(dir.resolve("audit.bin"), base);
      Audit.append(dir, context, 0, "store", subject.repeat(64), key(0));
      trails.add(Files.readAllBytes(dir.resolve("audit.bin")));
    }
    // Verifying from the genesis head yields the tip, which later checks pin against.
    final var pinned = Audit.verify(context.snapshot(), 0, key, trails.get(0), Audit.GENESIS).tip();
    // Verifying against its own tip again yields the same tip.
    assertEquals(pinned, Audit.verify(context.snapshot(), 0, key, trails.get(0), pinned).tip());
    // The base trail ends before the pinned tip, so it is a rollback.
    refuses("audit rollback", () -> Audit.verify(context.snapshot(), 0, key, base, pinned));
    // Trail b has the same length as trail a but a different last event, so it is a fork.
    refuses("audit fork", () -> Audit.verify(context.snapshot(), 0, key, trails.get(1), pinned));
    // Peer 0's events, checked as peer 1, are refused as foreign.
    refuses("foreign audit event", () -> Audit.verify(context.snapshot(), 1, key, base, Audit.GENESIS));
    final var tampered = trails.get(0).clone();
    tampered[tampered.length - 1] ^= 1;
    refuses("invalid audit-event signature", () -> Audit.verify(context.snapshot(), 0, key, tampered, Audit.GENESIS));
  }

  @Test void loadRefusesAWrongPinOrATamperedSnapshot() throws Exception {
    // A wrong pin makes inspect exit with status 2 before any snapshot check.
    assertTrue(fails(2, "inspect", root, "0".repeat(64)).contains("normetec: untrusted publisher key"));
    final var copy = Files.createDirectories(temp.resolve("tampered"));
    // The publisher key is copied unchanged, so the pin check passes and only the snapshot
    // signature can fail.
    Files.copy(root.resolve("publisher.der"), copy.resolve("publisher.der"));
    final var snapshot = Files.readAllBytes(root.resolve("snapshot.bin"));
    snapshot[8] ^= 1;
    Files.write(copy.resolve("snapshot.bin"), snapshot);
    refuses("invalid snapshot signature", () -> Model.load(copy, pin));
  }

  /** Runs the program in this JVM and returns what it printed; only for runs that succeed. */
  static String main(final Object... args) {
    final var printed = new ByteArrayOutputStream();
    final var out = System.out;
    System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    try {
      // Every argument goes through String.valueOf, so paths and numbers can be passed directly.
      Main.main(Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
    } finally {
      // Restoring System.out in finally keeps a failing command from leaving later output
      // captured.
      System.setOut(out);
    }
    return printed.toString(StandardCharsets.UTF_8);
  }

  static Process child(final Object... args) throws IOException {
    // Runs the same java binary with this JVM's classpath, so the child sees the same classes.
    final var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-cp", System.getProperty("java.class.path"), "normetec.Main"));
    for (final var arg : args) command.add(String.valueOf(arg));
    // stderr is merged into stdout, so fails can search the error message in the output.
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  static String fails(final int status, final Object... args) throws Exception {
    final var process = child(args);
    // Reading to end of stream waits for the child to close its output, before waitFor collects
    // the exit status.
    final var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The output becomes the assertion message, so a wrong status shows what the child printed.
    assertEquals(status, process.waitFor(), output);
    return output;
  }

  static Process serve(final int peer) throws Exception {
    // No port is given here, unlike the in-JVM serve test.
    final var process = child("serve", root, pin, root.resolve("peer-" + peer));
    // Only the first line is read; blocking on it means the peer is serving before the caller
    // continues.
    final var line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    assertTrue(line != null && line.startsWith("ready peer=" + peer + " "), line);
    return process;
  }

  /** Stops a peer's server for the action, then starts it again. */
  static void down(final int peer, final Executable action) throws Throwable {
    peers[peer].destroy();
    // Waiting for the process to end releases its port before the action runs and before the
    // restart binds it again.
    peers[peer].waitFor();
    try {
      action.execute();
    } finally {
      // Restarting in finally means later tests find all three peers even when the action fails.
      peers[peer] = serve(peer);
    }
  }

  static int freePorts(final int count) throws IOException {
    while (true) {
      int first;
      // Lets the system pick a free port, then closes the socket so that port can be probed again.
      try (var socket = new ServerSocket(0)) { first = socket.getLocalPort(); }
      // Checks that the run of ports stays below the largest port number. For example, with count
      // 3 and first 50000, ports 50000 to 50002 are probed.
      boolean free = first + count <= 65_535;
      for (int port = first; free && port < first + count; port++) {
        try (var socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
          // free
        } catch (IOException taken) {
          free = false;
        }
      }
      // Any taken port makes the loop try a new starting port.
      if (free) return first;
    }
  }

  static HttpResponse<byte[]> http(final String method, final String uri) throws Exception {
    // Sends no body for any method, so the POST test can reach the server with no content.
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri))
      .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  static List<String> hits(final String output) {
    return HIT.matcher(output).results().map(hit -> hit.group(1) + " " + hit.group(2) + " " + hit.group(3)).toList();
  }

  static void refuses(final String message, final Executable action) {
    // The exception text must match exactly, not just contain the words.
    assertEquals(message, assertThrows(Exception.class, action).getMessage());
  }

  static String id(final byte[] pdf) throws IOException {
    // Uses the "pdf" label, matching the document ids build prints.
    return Wire.id("pdf", pdf);
  }

  static byte[] object(final int peer, final String id) throws IOException {
    // Reads an object straight from a peer's directory on disk, without going through its server.
    return Files.readAllBytes(root.resolve("peer-" + peer + "/objects").resolve(id));
  }

  static PrivateKey key(final int peer) throws Exception {
    // Uses the peer's own private key, so tests can append events the verifier accepts.
    return Wire.privateKey(Files.readAllBytes(root.resolve("peer-" + peer + "/peer-key.pk8")));
  }
}
