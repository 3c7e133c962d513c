/*
 * Command-line driver for a multi-peer PDF archive. build erasure-splits each PDF into one
 * fragment per peer, spreads extracted page text across per-peer index blocks, and seals a
 * manifest into a snapshot that users identify by a publisher-key pin. serve exposes one peer
 * directory over loopback HTTP with object, audit and signed-hello routes. probe, audit, poll,
 * restore and repair are clients: each fetches through fetch and verifies every byte before using
 * it. poll and reconstruct go through checked, which prefers a verified cache copy and refetches
 * when the copy is rejected.
 */
package normetec;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Cryptographically admitted, page-indexed multi-peer PDF archive.
 */
public final class Main {
    /**
     * Shared source for manifest salts and probe nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Connect and read timeout in milliseconds for each HTTP call; fetch separately caps the whole
     * body read at 3.3 seconds.
     */
    private static final int HTTP_TIMEOUT = 1_100;

    /**
     * Fields decoded from job.bin, in the same order newJob writes them.
     */
    private record Job(String pin, String snapshot, String mode, String query, int top) {}
    /**
     * Build-time bundle for one distinct PDF: its manifest entry, its extracted pages and its
     * encoded fragment objects, where list index i belongs to peer i.
     */
    private record Input(Model.Document doc, List<Pdf.Page> pages, List<byte[]> fragments) {}
    /**
     * Parses and validates fetched or cached bytes; an IOException from verify makes checked treat
     * those bytes as rejected.
     */
    @FunctionalInterface private interface Check<T> { T verify(byte[] bytes) throws IOException; }

    /**
     * restore and repair yield 3 when too few fragments are available, and any exception prints
     * its message and exits with 2. Success just returns, so the threads that serve has started
     * keep the process alive.
     */
    public static void main(String[] argv) {
        try {
            Wire.need(argv.length != 0, usage());
            // Argument counts include the subcommand itself, so "poll JOB_DIR" needs exactly 2.
            final int status = switch (argv[0]) {
                case "self-test" -> {
                    argc(argv, 1);
                    admissionSelfTest();
                    System.out.println("crypto self-test OK; signed audit acceptance and rejection OK");
                    yield 0;
                }
                case "build", "build-net" -> { build(argv); yield 0; }
                case "serve" -> {
                    // The optional fifth argument is the loopback port; 0 tells serve to derive
                    // the port from the peer's own endpoint.
                    Wire.need(argv.length == 4 || argv.length == 5, usage());
                    serve(context(argv), Path.of(argv[3]), argv.length == 5 ? Integer.parseInt(argv[4]) : 0);
                    yield 0;
                }
                case "new-job" -> { argc(argv, 7); newJob(context(argv), argv[2], argv[3], argv[4],
                        Integer.parseInt(argv[5]), Path.of(argv[6])); yield 0; }
                case "poll" -> { argc(argv, 2); poll(Path.of(argv[1])); yield 0; }
                case "restore" -> { argc(argv, 6);
                    yield restore(context(argv), argv[3], Path.of(argv[4]), Path.of(argv[5])); }
                case "repair" -> { argc(argv, 6);
                    yield repair(context(argv), argv[3], Path.of(argv[4]), Path.of(argv[5])); }
                case "probe" -> { argc(argv, 4); probe(context(argv), Integer.parseInt(argv[3])); yield 0; }
                case "audit" -> { argc(argv, 5); audit(context(argv), Integer.parseInt(argv[3]), Path.of(argv[4])); yield 0; }
                case "inspect" -> { argc(argv, 3); inspect(context(argv)); yield 0; }
                default -> throw new IOException(usage());
            };
            // Exiting only on a non-zero status matters because System.exit would also stop the
            // HTTP server that serve leaves running.
            if (status != 0) System.exit(status);
        } catch (Exception e) {
            System.err.println("normetec: " + e.getMessage());
            System.exit(2);
        }
    }

    private static String usage() {
        return """
            self-test
            build CONFIG K N FIRST_PORT PDF...
            build-net CONFIG K HTTPS_ENDPOINTS_FILE PDF...
            serve CONFIG PIN NODE_DIR [LOOPBACK_PORT]
            new-job CONFIG PIN (keyword|semantic|hybrid) QUERY TOP JOB_DIR
            poll JOB_DIR
            restore CONFIG PIN DOCUMENT CACHE_DIR OUT_PDF
            repair CONFIG PIN DOCUMENT CACHE_DIR NODE_DIR
            probe CONFIG PIN PEER
            audit CONFIG PIN PEER CURSOR
            inspect CONFIG PIN
            """;
    }
    private static void argc(String[] argv, int expected) throws IOException {
        Wire.need(argv.length == expected, usage());
    }
    /**
     * CONFIG is argv[1] and PIN is argv[2] for every subcommand that needs a context.
     */
    private static Model.Context context(String[] argv) throws Exception {
        return Model.load(Path.of(argv[1]), argv[2]);
    }

    /**
     * build, serve and probe run both self-tests before doing any real work.
     */
    private static void admissionSelfTest() throws Exception {
        Wire.selfTest(); Audit.selfTest();
    }

    /**
     * Erasure-splits each PDF across the peers and partitions its extracted pages into
     * content-addressed index blocks referenced by a signed snapshot.
     */
    private static void build(String[] argv) throws Exception {
        final boolean network = argv[0].equals("build-net");
        // These minimums guarantee at least one PDF argument: build-net needs 5 arguments and
        // build needs 6.
        Wire.need(argv.length >= (network ? 5 : 6), usage());
        admissionSelfTest();
        final Path out = Path.of(argv[1]).toAbsolutePath();
        final int k = Integer.parseInt(argv[2]);
        final List<String> endpoints;
        if (network) {
            endpoints = Files.readAllLines(Path.of(argv[3])).stream().map(String::strip).toList();
            Wire.need(endpoints.stream().allMatch(endpoint -> endpoint.startsWith("https://")),
                    "network endpoints require HTTPS");
        } else {
            final int n = Integer.parseInt(argv[3]);
            final int first = Integer.parseInt(argv[4]);
            // Keeps every generated port within 1024..65535; n=4 with first=65532 gives
            // 65532..65535, while first=65533 is refused.
            Wire.need(n >= 1 && n <= 16 && first >= 1024 && first <= 65_536 - n,
                    "invalid TCP port range");
            final ArrayList<String> local = new ArrayList<>();
            for (int i = 0; i < n; i++) local.add("http://127.0.0.1:" + (first + i));
            endpoints = local;
        }
        final int n = endpoints.size();
        final Erasure ec = new Erasure(k, n);
        // The check runs before any PDF is read, so an existing build is never overwritten.
        Wire.need(!Files.exists(out), "archive build directory already exists");
        // Pdf.extract takes a path, so each PDF is copied into this single temp file, and the
        // finally block removes it.
        final Path extracting = Files.createTempFile("normetec-ingest-", ".pdf");
        // Extract the pages of each distinct PDF and erasure-split it across the peers.
        final var docs = new TreeMap<String, Input>();
        try {
            // PDF paths start right after the endpoint arguments: index 4 for build-net and index
            // 5 for build.
            for (String raw : Arrays.copyOfRange(argv, network ? 4 : 5, argv.length)) {
                final Path source = Path.of(raw);
                final byte[] pdf = Wire.bounded(source, Model.MAX_PDF);
                Wire.need(pdf.length > 0, "empty PDF");
                // Documents are keyed by content id, so the same bytes given twice are stored
                // once. The TreeMap also fixes manifest order by id, not by argument order.
                final String id = Wire.id("pdf", pdf);
                if (docs.containsKey(id)) continue;
                Files.write(extracting, pdf);
                final List<Pdf.Page> pages = Pdf.extract(extracting);
                // shares[peer] is that peer's share. Model.fragment wraps it with the document id
                // and peer index, and the id of that wrapped object is what the manifest records.
                final byte[][] shares = ec.encode(pdf);
                final ArrayList<byte[]> objects = new ArrayList<>();
                final ArrayList<String> ids = new ArrayList<>();
                for (int peer = 0; peer < n; peer++) {
                    final byte[] object = Model.fragment(id, peer, shares[peer]);
                    objects.add(object);
                    ids.add(Wire.id("fragment", object));
                }
                docs.put(id, new Input(new Model.Document(id, source.getFileName().toString(),
                        pdf.length, pages.size(), ids), pages, objects));
            }
        } finally {
            Files.deleteIfExists(extracting);
        }
        // One signing key pair and one page partition per peer.
        final ArrayList<KeyPair> keyPairs = new ArrayList<>();
        final ArrayList<Model.Peer> peers = new ArrayList<>();
        final ArrayList<List<Model.Row>> rows = new ArrayList<>();
        for (int peer = 0; peer < n; peer++) {
            final KeyPair keys = Wire.keyPair();
            keyPairs.add(keys);
            peers.add(new Model.Peer(endpoints.get(peer), keys.getPublic().getEncoded()));
            rows.add(new ArrayList<>());
        }
        // Model.partition maps (document id, page number, n) to one block, so each peer's index
        // block holds pages from many documents. That lets poll still rank the surviving pages
        // when some peers are down.
        for (Input input : docs.values())
            for (Pdf.Page page : input.pages())
                rows.get(Model.partition(input.doc().id(),
                        page.number(), n)).add(new Model.Row(input.doc().id(), page.number(),
                                page.method(), page.text()));
        final ArrayList<byte[]> indexObjects = new ArrayList<>();
        final ArrayList<String> indexes = new ArrayList<>();
        for (int peer = 0; peer < n; peer++) {
            final byte[] object = Model.block(peer, rows.get(peer));
            // Wire.LIMIT is also the limit that serve, fetch and checked apply when reading objects.
            Wire.need(object.length <= Wire.LIMIT, "index block exceeds reference limit");
            indexObjects.add(object);
            indexes.add(Wire.id("index", object));
        }
        // A random 32-byte salt in the manifest makes two builds of the same PDFs produce
        // different manifests.
        final byte[] salt = new byte[32]; RANDOM.nextBytes(salt);
        final Model.Manifest manifest = new Model.Manifest(Wire.HEX.formatHex(salt), k, peers,
                docs.values().stream().map(Input::doc).toList(), indexes);
        final KeyPair publisherKeys = Wire.keyPair();
        final byte[] publisher = publisherKeys.getPublic().getEncoded();
        final byte[] plain = Model.encode(manifest); Model.decode(plain); // round-trip check
        final byte[] signed = Wire.seal("snapshot", plain, publisherKeys.getPrivate());
        Wire.need(signed.length <= Wire.LIMIT, "snapshot exceeds reference limit");
        // The pin is the id of the publisher's public key; it is the PIN argument that every later
        // subcommand needs.
        final String pin = Wire.id("publisher-key", publisher);
        // The snapshot id is computed over the plain manifest encoding, not over the sealed
        // envelope.
        final Model.Context context = new Model.Context(manifest, Wire.id("snapshot", plain),
                publisher, signed);
        // Nothing is written to disk until every document, index block and the snapshot have been
        // encoded and size-checked.
        Files.createDirectory(out);
        for (int peer = 0; peer < n; peer++) {
            final Path dir = out.resolve("peer-" + peer); Files.createDirectory(dir);
            final PrivateKey key = keyPairs.get(peer).getPrivate();
            // peer.bin holds the slot as one byte, which slot() reads back unsigned.
            Wire.atomic(dir.resolve("peer.bin"), new byte[]{(byte) peer});
            Wire.atomic(dir.resolve("peer-key.pk8"), key.getEncoded());
            // Each peer's audit trail starts with init over the snapshot, then records a store
            // entry for its index block and for each fragment. serve and probe refuse a peer whose
            // verified trail is empty.
            Audit.append(dir, context, peer, "init", context.snapshot(), key);
            Wire.atomic(object(dir, indexes.get(peer)), indexObjects.get(peer));
            Audit.append(dir, context, peer, "store", indexes.get(peer), key);
            for (Input input : docs.values()) {
                final String fragment = input.doc().fragments().get(peer);
                Wire.atomic(object(dir, fragment), input.fragments().get(peer));
                Audit.append(dir, context, peer, "store", fragment, key);
            }
        }
        Wire.atomic(out.resolve("publisher.der"), publisher);
        Wire.atomic(out.resolve("pin.txt"), (pin + "\n").getBytes(StandardCharsets.US_ASCII));
        Wire.atomic(out.resolve("snapshot.bin"), signed);
        // Prints the same summary as the inspect subcommand for the freshly built context.
        inspect(context);
    }

    private static void inspect(Model.Context context) {
        Model.Manifest m = context.manifest();
        System.out.println("snapshot=" + context.snapshot() + " k=" + m.k() + " n=" + m.n());
        for (int i = 0; i < m.n(); i++) System.out.println("index=" + i + " " + m.indexes().get(i));
        for (Model.Document d : m.docs()) System.out.println("document=" + d.id() + " pages=" + d.pages()
                + " " + clean(d.label()));
    }

    /**
     * Reads at most one byte and requires its unsigned value to be below n, so a peer directory
     * from a different build with more peers is refused.
     */
    private static int slot(Path dir, Model.Context context) throws IOException {
        final byte[] id = Wire.bounded(dir.resolve("peer.bin"), 1);
        Wire.need(id.length == 1 && (id[0] & 255) < context.manifest().n(), "wrong peer identity");
        return id[0] & 255;
    }
    /**
     * Objects are stored under Wire.digest(id) inside objects/; peer directories and client caches
     * share this layout.
     */
    private static Path object(Path dir, String id) throws IOException {
        return dir.resolve("objects").resolve(Wire.digest(id));
    }
    private static PrivateKey privateKey(Path dir) throws Exception {
        // A private key file larger than 128 bytes is rejected.
        return Wire.privateKey(Wire.bounded(dir.resolve("peer-key.pk8"), 128));
    }
    /**
     * Binds the snapshot, the peer index and a digest of the nonce. Both sides build the same
     * bytes, so probe can compare the opened envelope exactly.
     */
    private static byte[] hello(Model.Context context, int peer, String nonce) throws IOException {
        return Wire.write(out -> { Wire.str(out, context.snapshot()); out.writeInt(peer);
            Wire.str(out, Wire.digest(nonce)); });
    }
    /**
     * Proves that the local private key matches the manifest's public key for this slot before
     * serving or repairing. It seals and opens a hello that uses the snapshot id as its nonce.
     */
    private static void checkKey(Model.Context context, int peer, PrivateKey key) throws Exception {
        Wire.open("hello", Wire.seal("hello", hello(context, peer, context.snapshot()), key),
                Model.key(context, peer));
    }

    private static void serve(Model.Context context, Path dir, int requestedPort) throws Exception {
        admissionSelfTest();
        final int peer = slot(dir, context); final PrivateKey key = privateKey(dir);
        checkKey(context, peer, key);
        // The whole audit.bin is verified from GENESIS against the peer's manifest key before the
        // server starts.
        Wire.need(Audit.verify(context.snapshot(), peer, Model.key(context, peer),
                Wire.bounded(dir.resolve("audit.bin"), Wire.LIMIT), Audit.GENESIS)
                .tip().size() > 0, "peer is missing its audit trail");
        final URI endpoint = URI.create(context.manifest().peers().get(peer).endpoint());
        int port = requestedPort;
        // The port is derived only for plain-http loopback endpoints; an HTTPS endpoint must be
        // given an explicit backend port for its reverse proxy.
        if (port == 0 && "http".equals(endpoint.getScheme()) && "127.0.0.1".equals(endpoint.getHost()))
            port = endpoint.getPort();
        Wire.need(port >= 1 && port <= 65_535, "supply the reverse proxy's loopback backend port");
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/",
                exchange -> {
                    try {
                        // Only a bare GET is accepted; other methods and any query string get 405.
                        if (!"GET".equals(exchange.getRequestMethod())
                                || exchange.getRequestURI().getRawQuery() != null) {
                            exchange.sendResponseHeaders(405, -1); return;
                        }
                        String raw = exchange.getRequestURI().getRawPath();
                        final byte[] response;
                        // "/obj/" is 5 characters and "/hello/" is 7, so each substring is exactly
                        // the 64 hex digits the pattern matched.
                        if (raw.matches("/obj/[0-9a-f]{64}"))
                            response = Wire.bounded(object(dir, raw.substring(5)), Wire.LIMIT);
                        else if (raw.equals("/audit"))
                            response = Wire.bounded(dir.resolve("audit.bin"), Wire.LIMIT);
                        else if (raw.matches("/hello/[0-9a-f]{64}"))
                            response = Wire.seal("hello", hello(context, peer, raw.substring(7)), key);
                        else {
                            exchange.sendResponseHeaders(404, -1); return;
                        }
                        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                        exchange.sendResponseHeaders(200, response.length);
                        exchange.getResponseBody().write(response);
                    } catch (NoSuchFileException e) {
                        // A negative response code means no headers were sent yet. This keeps a
                        // second status from being sent when the failure comes after the 200.
                        if (exchange.getResponseCode() < 0)
                            exchange.sendResponseHeaders(404, -1);
                    } catch (Exception e) {
                        if (exchange.getResponseCode() < 0) exchange.sendResponseHeaders(500, -1);
                    } finally {
                        exchange.close();
                    }
                });
        server.start(); System.out.println("ready peer=" + peer + " port=" + port);
    }

    private static byte[] fetch(Model.Context context, int peer, String path, int limit) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection)
                URI.create(context.manifest().peers().get(peer)
                    .endpoint() + path).toURL().openConnection(Proxy.NO_PROXY);
        // Redirects and system proxies are refused, so every byte comes straight from the manifest
        // endpoint.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(HTTP_TIMEOUT); connection.setReadTimeout(HTTP_TIMEOUT);
        // The read loop compares the time elapsed since start against 3.3 seconds.
        final long start = System.nanoTime(); try {
            Wire.need(connection.getResponseCode() == 200, "peer response unavailable");
            // A missing Content-Length reads as -1 and passes here, which is why the loop below
            // also counts bytes.
            Wire.need(connection.getContentLengthLong() <= limit, "peer response too large");
            try (var input = connection.getInputStream();
                    var output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // With limit 512, a first chunk of 300 bytes passes, and a second 300-byte
                    // chunk fails because 600 > 512.
                    Wire.need(output.size() + read <= limit, "peer response exceeded byte budget");
                    Wire.need(System.nanoTime() - start < 3_300_000_000L,
                            "peer response exceeded time budget");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
    private static void probe(Model.Context context, int peer) throws Exception {
        admissionSelfTest();
        Wire.need(peer >= 0 && peer < context.manifest().n(), "invalid peer");
        // 32 random bytes become 64 hex characters, which is exactly what the server's /hello
        // route accepts.
        final byte[] secret = new byte[32]; RANDOM.nextBytes(secret);
        final String nonce = Wire.HEX.formatHex(secret);
        // A sealed hello is small, so its response is capped at 512 bytes.
        final byte[] envelope = fetch(context, peer, "/hello/" + nonce, 512);
        Wire.need(Arrays.equals(hello(context, peer, nonce),
                Wire.open("hello", envelope, Model.key(context, peer))), "wrong challenge response");
        // A peer must both answer a fresh challenge and serve an audit trail that verifies from
        // GENESIS.
        final byte[] auditEnvelope = fetch(context, peer, "/audit", Wire.LIMIT);
        Wire.need(Audit.verify(context.snapshot(), peer, Model.key(context, peer),
                auditEnvelope, Audit.GENESIS).tip().size() > 0, "peer is missing its audit trail");
        System.out.println("verified challenge and signed audit peer=" + peer);
    }
    private static void audit(Model.Context context, int peer, Path cursorPath) throws Exception {
        Wire.need(peer >= 0 && peer < context.manifest().n(), "invalid peer");
        // Audit.pin checks the fetched trail against the state stored at cursorPath and returns
        // the new size and head.
        final Audit.Cursor cursor = Audit.pin(cursorPath, context, peer,
                fetch(context, peer, "/audit", Wire.LIMIT));
        System.out.println("audit size=" + cursor.size() + " head=" + cursor.head());
    }

    private static void newJob(Model.Context context, String pin, String mode, String query,
            int top, Path dir) throws Exception {
        // These limits match what poll will read back: top from 1 to 100, and a query of at most
        // 4096 UTF-8 bytes.
        Wire.need(top >= 1 && top <= 100 && query.getBytes(StandardCharsets.UTF_8).length <= 4096,
                "invalid query size");
        Wire.need(Set.of("keyword", "semantic", "hybrid").contains(mode), "unknown mode");
        Model.rank(List.of(), mode, query, top); // Fail before durable query state is created.
        // createDirectory fails if the job directory already exists, so a job is never
        // overwritten.
        Files.createDirectory(dir);
        // Copying the publisher key and sealed snapshot into the job lets poll load the context
        // from the job directory and pin alone.
        Wire.atomic(dir.resolve("publisher.der"), context.publisher());
        Wire.atomic(dir.resolve("snapshot.bin"), context.signed());
        Wire.atomic(dir.resolve("job.bin"), Wire.write(out -> {
            Wire.str(out, pin); Wire.str(out, context.snapshot()); Wire.str(out, mode);
            Wire.str(out, query); out.writeInt(top);
        }));
        System.out.println("job=" + dir.toAbsolutePath());
    }

    private static void poll(Path dir) throws Exception {
        // The string limits mirror newJob: 64 characters for pin and snapshot, 16 for mode and
        // 4096 for the query.
        final Job job = Wire.read(Wire.bounded(dir.resolve("job.bin"), 8192), in ->
            new Job(Wire.str(in, 64), Wire.str(in, 64), Wire.str(in, 16), Wire.str(in, 4096),
                    Wire.count(in, 1, 100)));
        final Model.Context context = Model.load(dir, job.pin());
        Wire.need(context.snapshot().equals(job.snapshot()), "job snapshot changed");
        final Model.Manifest m = context.manifest();
        final ArrayList<Model.Row> rows = new ArrayList<>(); final ArrayList<Integer> covered = new ArrayList<>();
        // Each index block comes only from its own peer. A failure lowers coverage but does not
        // stop the query, so results may cover only some pages.
        for (int i = 0; i < m.n(); i++) {
            final int peer = i;
            try {
                rows.addAll(checked(context, i, m.indexes().get(i),
                        dir.resolve("cache"), bytes -> Model.block(m, peer, bytes)));
                covered.add(i);
            } catch (IOException e) {
                System.err.println("index " + i + " unavailable or rejected: " + e.getMessage());
            }
        }
        System.out.println("status=" + (covered.size() == m.n() ? "COMPLETE" : "PARTIAL") +
                " coverage=" + covered.size() + "/" + m.n() + " slots=" + covered +
                " snapshot=" + context.snapshot());
        for (Model.Ranked hit : Model.rank(rows, job.mode(), job.query(), job.top())) {
            final Model.Row row = hit.row();
            String snippet = clean(row.text());
            // Truncation works by code points, so a 300-code-point page text keeps its first 220
            // without splitting a surrogate pair.
            if (snippet.codePointCount(0, snippet.length()) > 220)
                snippet = snippet.substring(0, snippet.offsetByCodePoints(0, 220));
            System.out.println("hit score=" + hit.score() + " doc=" + row.doc() + " page=" +
                row.page() + " method=" + row.method() + " label=" + clean(m.document(row.doc()).label()) +
                " snippet=" + snippet);
        }
    }
    private static <T> T checked(Model.Context context, int peer, String id,
            Path cache, Check<T> check) throws IOException {
        final Path cached = object(cache, id);
        // A cached copy that fails verification is ignored and replaced from the peer.
        if (Files.exists(cached)) {
            try { return check.verify(Wire.bounded(cached, Wire.LIMIT)); }
            catch (IOException ignored) { /* fetch a replacement */ }
        }
        final byte[] fetched = fetch(context, peer, "/obj/" + id, Wire.LIMIT);
        // The cache is written only after verification succeeds, so it holds accepted objects
        // only.
        final T value = check.verify(fetched); Wire.atomic(cached, fetched); return value;
    }
    private static byte[] reconstruct(Model.Context context, Model.Document d, Path cache) throws Exception {
        final Model.Manifest m = context.manifest(); final Erasure ec = new Erasure(m.k(), m.n());
        final int[] slots = new int[m.k()]; final byte[][] shares = new byte[m.k()][]; int valid = 0;
        // Stops once k shares verify, and slots records which peer each share came from for
        // decode. With k=2 and n=4, if peer 0 fails and peers 1 and 2 verify, slots is {1,2} and
        // peer 3 is never contacted.
        for (int i = 0; i < m.n() && valid < m.k(); i++) {
            final int peer = i;
            try { shares[valid] = checked(context, i, d.fragments().get(i), cache,
                    bytes -> Model.fragment(d, peer, ec, bytes)); slots[valid++] = i; }
            catch (IOException e) {
                System.err.println("fragment " + i + " unavailable or rejected: " + e.getMessage());
            }
        }
        // Returning null tells restore and repair to exit with status 3 instead of failing.
        if (valid < m.k()) { System.out.println("status=WAITING valid=" + valid + "/" + m.k()); return null; }
        final byte[] pdf = ec.decode(slots, shares, d.length());
        // A PDF decoded from shares that each verified is still checked against the document's
        // content id.
        Wire.need(Wire.id("pdf", pdf).equals(d.id()), "decoded PDF failed end-to-end verification");
        return pdf;
    }
    private static int restore(Model.Context context, String id, Path cache, Path out) throws Exception {
        // The DOCUMENT argument is looked up in the manifest by its Wire.digest.
        final byte[] pdf = reconstruct(context, context.manifest().document(Wire.digest(id)), cache);
        if (pdf == null) return 3; Wire.atomic(out, pdf);
        System.out.println("status=RESTORED bytes=" + pdf.length + " doc=" + id);
        return 0;
    }
    private static int repair(Model.Context context, String id, Path cache, Path dir) throws Exception {
        final int peer = slot(dir, context); final PrivateKey key = privateKey(dir);
        checkKey(context, peer, key);
        final Model.Manifest m = context.manifest(); final Model.Document d = m.document(Wire.digest(id));
        final byte[] pdf = reconstruct(context, d, cache);
        if (pdf == null) return 3;
        final Erasure ec = new Erasure(m.k(), m.n());
        // Re-encodes the whole restored PDF and keeps only this peer's share.
        final byte[] fragment = Model.fragment(d.id(), peer, ec.encode(pdf)[peer]);
        Model.fragment(d, peer, ec, fragment); // Verify the repaired custody object before writing it.
        final String fragmentId = d.fragments().get(peer);
        // The repaired object is stored under the fragment id the manifest already records for
        // this peer, then logged in the audit trail.
        Wire.atomic(object(dir, fragmentId), fragment);
        Audit.append(dir, context, peer, "repair", fragmentId, key);
        System.out.println("status=REPAIRED peer=" + peer + " fragment=" + fragmentId);
        return 0;
    }
    private static String clean(String s) {
        // Runs of control or whitespace characters collapse to one space, so document labels and
        // page text print on a single output line.
        return s.replaceAll("[\\p{C}\\s]+", " ").strip();
    }
}
