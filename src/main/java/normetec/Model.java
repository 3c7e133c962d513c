/*
 * Defines the signed snapshot layout and the per-peer data checked against it. load verifies the
 * publisher key and snapshot signature, then decode reads peers, documents and per-peer digests,
 * rejecting anything out of bounds or out of order. partition assigns each page of each document
 * to one peer, and the reading form of block accepts a peer's index only if it holds exactly that
 * peer's pages. fragment wraps one shard per document and peer slot. features and rank score rows
 * by exact words and by overlap in a fixed concept vocabulary.
 */
package normetec;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Path;
import java.security.PublicKey;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Model {
  static final String PROFILE = "normetec-v1/ontology-en-1";
  /**
   * Upper bound on a document's byte length and on a single shard's size (8 MiB).
   */
  static final int MAX_PDF = 8_388_608;
  /**
   * Caps both the document count and the total page count across all documents, and so the number
   * of index rows.
   */
  static final int MAX_ROWS = 12_000;
  /**
   * Fixed-point scale: a full keyword match is worth one unit, and semantic similarity runs from 0
   * to one unit.
   */
  static final int SCORE_UNIT = 1_000_000;
  /**
   * Each string is one concept; its position c gives every listed term the bit 1 << c, so at most
   * ten bits are used.
   */
  static final String[] CONCEPTS = {
    "decay deterioration degradation corruption bitrot rot corrupt checksum scrubbing",
    "encryption encrypt cryptography cipher ciphertext sealed decryption",
    "repair rebuild reconstruction reconstruct restore recovery recover regenerate",
    "archive archives archival preservation repository library collection",
    "weather climate meteorology rain precipitation humidity",
    "rail railway train transit railway locomotive",
    "agreement consensus quorum witness voting checkpoint",
    "document pdf page scan raster ocr manuscript",
    "storage disk drives drive backup replica replicated redundancy",
    "search retrieval lookup query ranking find"
  };

  record Peer(String endpoint, byte[] key) {}

  record Document(String id, String label, int length, int pages, List<String> fragments) {}

  /**
   * fragments of every document and indexes each hold exactly n entries, one per peer slot in peer
   * order; decode keeps k between 1 and n.
   */
  record Manifest(String archive, int k, List<Peer> peers, List<Document> docs, List<String> indexes) {
    int n() { return peers.size(); }

    /**
     * Returns the first document whose id matches.
     */
    Document document(final String id) throws IOException {
      for (final var doc : docs) if (doc.id().equals(id)) return doc;
      throw new IOException("document absent from the snapshot");
    }
  }

  /**
   * snapshot is the id of the verified body; signed keeps the whole envelope, signature included.
   */
  record Context(Manifest manifest, String snapshot, byte[] publisher, byte[] signed) {}
  record Row(String doc, int page, String method, String text) {}
  record Ranked(Row row, int score) {}
  record Features(Set<String> words, int bits) {}

  /**
   * Field order must match decode exactly; each fragment list and the index list must hold exactly
   * n entries, since no count precedes them and decode reads n of each.
   */
  static byte[] encode(final Manifest manifest) throws IOException {
    return Wire.write(out -> {
      Wire.str(out, PROFILE);
      Wire.str(out, manifest.archive());
      out.writeInt(manifest.k());
      out.writeInt(manifest.n());
      for (final var peer : manifest.peers()) {
        Wire.str(out, peer.endpoint());
        Wire.blob(out, peer.key());
      }
      out.writeInt(manifest.docs().size());
      for (final var doc : manifest.docs()) {
        Wire.str(out, doc.id());
        Wire.str(out, doc.label());
        out.writeInt(doc.length());
        out.writeInt(doc.pages());
        for (final var fragment : doc.fragments()) Wire.str(out, fragment);
      }
      for (final var digest : manifest.indexes()) Wire.str(out, digest);
    });
  }

  static Manifest decode(final byte[] bytes) throws IOException {
    return Wire.read(bytes, in -> {
      // The profile is checked before any other field is read.
      Wire.need(Wire.str(in, 100).equals(PROFILE), "unsupported snapshot profile");
      final var archive = Wire.digest(Wire.str(in, 64));
      final int k = Wire.count(in, 1, 16);
      // k is the lower bound for n, so a manifest never names fewer peers than k.
      final int n = Wire.count(in, k, 16);
      final var peers = new ArrayList<Peer>();
      final var endpoints = new HashSet<String>();
      final var keys = new HashSet<String>();
      for (int p = 0; p < n; p++) {
        final var endpoint = Wire.str(in, 350);
        final var uri = URI.create(endpoint);
        Wire.need(("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
          && uri.getHost() != null && uri.getUserInfo() == null && uri.getRawQuery() == null
          && uri.getRawFragment() == null && uri.getRawPath().isEmpty(), "invalid peer endpoint");
        final var key = Wire.blob(in, 128);
        // Keys are compared through their typed digest, since byte arrays have no value equality
        // in a set.
        Wire.need(endpoints.add(endpoint) && keys.add(Wire.id("peer-key", key)), "duplicate peer identity");
        peers.add(new Peer(endpoint, key));
      }
      final int count = Wire.count(in, 1, MAX_ROWS);
      final var docs = new ArrayList<Document>();
      var previous = "";
      int pages = 0;
      for (int d = 0; d < count; d++) {
        final var id = Wire.digest(Wire.str(in, 64));
        // Ids must rise strictly, giving one canonical order and ruling out duplicate documents.
        Wire.need(previous.compareTo(id) < 0, "noncanonical document order");
        previous = id;
        final var label = Wire.str(in, 512);
        final int length = Wire.count(in, 1, MAX_PDF);
        final int pageCount = Wire.count(in, 1, 1_000);
        // Checked after every document, so the total never passes MAX_ROWS plus 1,000 and cannot
        // overflow.
        pages += pageCount;
        Wire.need(pages <= MAX_ROWS, "too many pages");
        final var fragments = new ArrayList<String>();
        for (int f = 0; f < n; f++) fragments.add(Wire.digest(Wire.str(in, 64)));
        docs.add(new Document(id, label, length, pageCount, List.copyOf(fragments)));
      }
      final var indexes = new ArrayList<String>();
      for (int i = 0; i < n; i++) indexes.add(Wire.digest(Wire.str(in, 64)));
      return new Manifest(archive, k, List.copyOf(peers), List.copyOf(docs), List.copyOf(indexes));
    });
  }

  /**
   * The publisher key file (at most 128 bytes) must hash to expectedPublisher before it is used to
   * verify the signature. Only the verified body is decoded, and the snapshot id covers that body,
   * not the envelope.
   */
  static Context load(final Path root, final String expectedPublisher) throws Exception {
    final var publisher = Wire.bounded(root.resolve("publisher.der"), 128);
    Wire.need(Wire.id("publisher-key", publisher).equals(Wire.digest(expectedPublisher)), "untrusted publisher key");
    final var signed = Wire.bounded(root.resolve("snapshot.bin"), Wire.LIMIT);
    final var body = Wire.open("snapshot", signed, Wire.publicKey(publisher));
    return new Context(decode(body), Wire.id("snapshot", body), publisher, signed);
  }

  static PublicKey key(final Context context, final int peer) throws Exception {
    return Wire.publicKey(context.manifest().peers().get(peer).key());
  }

  /**
   * The first four hex characters of the id give 0 to 65535, plus the zero-based page index, so
   * consecutive pages rotate through the peers. Example: id starting "00ff", page 3, 4 peers gives
   * (255 + 2) % 4 = 1.
   */
  static int partition(final String document, final int page, final int peers) {
    return (Integer.parseInt(document.substring(0, 4), 16) + page - 1) % peers;
  }

  static byte[] block(final int index, final List<Row> rows) throws IOException {
    return Wire.write(out -> {
      out.writeInt(index);
      out.writeInt(rows.size());
      for (final var row : rows) {
        Wire.str(out, row.doc());
        out.writeInt(row.page());
        Wire.str(out, row.method());
        Wire.str(out, row.text());
      }
    });
  }

  /**
   * The whole block must first match the peer's index digest. The expected row count is recomputed
   * by partitioning every page in the manifest, and the block must hold exactly that many rows,
   * each naming a known document and an in-range page belonging to this peer, with no repeats, so
   * the peer's share is covered with nothing missing or extra.
   */
  static List<Row> block(final Manifest manifest, final int peer, final byte[] bytes) throws IOException {
    Wire.need(Wire.id("index", bytes).equals(manifest.indexes().get(peer)), "index digest mismatch");
    final var documents = new HashMap<String, Document>();
    int total = 0;
    for (final var doc : manifest.docs()) {
      documents.put(doc.id(), doc);
      for (int page = 1; page <= doc.pages(); page++) {
        if (partition(doc.id(), page, manifest.n()) == peer) total++;
      }
    }
    // Effectively final copy so the lambda below can capture it.
    final int expected = total;
    return Wire.read(bytes, in -> {
      Wire.need(in.readInt() == peer, "wrong index slot");
      final int count = Wire.count(in, expected, expected);
      final var seen = new HashSet<String>();
      final var rows = new ArrayList<Row>();
      for (int r = 0; r < count; r++) {
        final var id = Wire.digest(Wire.str(in, 64));
        final var doc = documents.get(id);
        Wire.need(doc != null, "row document absent from snapshot");
        final int page = Wire.count(in, 1, doc.pages());
        Wire.need(partition(id, page, manifest.n()) == peer && seen.add(id + "/" + page),
          "wrong or repeated row");
        final var method = Wire.str(in, 16);
        // Limit is in UTF-8 bytes and equals the one Pdf applies when extracting.
        final var text = Wire.str(in, Pdf.MAX_PAGE);
        Wire.need(Set.of("text", "ocr-eng", "ocr-empty").contains(method), "unknown extraction method");
        // Blank text is allowed only with ocr-empty, and ocr-empty only with blank text.
        Wire.need(text.isBlank() == method.equals("ocr-empty"), "page text and extraction status disagree");
        rows.add(new Row(id, page, method, text));
      }
      return rows;
    });
  }

  /**
   * Binds the shard to its document id and slot, so the reading form rejects it under any other
   * document or slot.
   */
  static byte[] fragment(final String document, final int index, final byte[] shard) throws IOException {
    return Wire.write(out -> { Wire.str(out, document); out.writeInt(index); Wire.blob(out, shard); });
  }

  static byte[] fragment(final Document document, final int index, final Erasure coder,
      final byte[] bytes) throws IOException {
    // The digest is checked on the raw bytes before parsing; id, slot and shard length are then
    // checked against the manifest and the coder.
    Wire.need(Wire.id("fragment", bytes).equals(document.fragments().get(index)), "fragment digest mismatch");
    return Wire.read(bytes, in -> {
      Wire.need(Wire.str(in, 64).equals(document.id()) && in.readInt() == index, "wrong fragment");
      final var shard = Wire.blob(in, MAX_PDF);
      Wire.need(shard.length == coder.shardLength(document.length()), "fragment length mismatch");
      return shard;
    });
  }

  /**
   * NFKC folding then root-locale lowercasing makes compatibility forms and case compare equal.
   * Tokens are maximal runs of letters, marks and digits. Example: "Train, rain!" gives words
   * {train, rain} and bits 1<<5 | 1<<4 = 48.
   */
  static Features features(final String raw) {
    final var folded = Normalizer.normalize(raw, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    final var words = new HashSet<String>();
    int bits = 0;
    for (final var token : folded.split("[^\\p{L}\\p{M}\\p{N}]+")) {
      // A leading separator makes split return an empty first token.
      if (token.isEmpty()) continue;
      words.add(token);
      bits |= TERM.getOrDefault(token, 0);
    }
    return new Features(words, bits);
  }

  /**
   * Keyword mode gives SCORE_UNIT only when a row contains every query word; hybrid adds the
   * semantic score, reaching up to twice SCORE_UNIT. Rows scoring 0 are dropped; limit must not be
   * negative.
   */
  static List<Ranked> rank(final List<Row> rows, final String mode, final String query, final int limit)
      throws IOException {
    final var wanted = features(query);
    Wire.need(!wanted.words().isEmpty(), "query has no searchable token");
    final var ranked = new ArrayList<Ranked>();
    for (final var row : rows) {
      final var found = features(row.text());
      final boolean keyword = found.words().containsAll(wanted.words());
      final int shared = Integer.bitCount(found.bits() & wanted.bits());
      // Cosine similarity of the concept bit sets scaled to SCORE_UNIT: the squared scaled value
      // is computed in long, then its floored square root taken. Example: 3 row bits, 1 query bit,
      // 1 shared gives sqrt(10^12 / 3) = 577350.
      final int semantic = shared == 0 ? 0 : BigInteger.valueOf(((long) SCORE_UNIT * SCORE_UNIT * shared * shared)
        / ((long) Integer.bitCount(found.bits()) * Integer.bitCount(wanted.bits()))).sqrt().intValueExact();
      final int score = switch (mode) {
        case "keyword" -> keyword ? SCORE_UNIT : 0;
        case "semantic" -> semantic;
        case "hybrid" -> (keyword ? SCORE_UNIT : 0) + semantic;
        default -> throw new IOException("unknown mode");
      };
      if (score != 0) ranked.add(new Ranked(row, score));
    }
    // Ties fall back to document id then page, so the order is deterministic.
    ranked.sort(Comparator.comparingInt(Ranked::score).reversed()
      .thenComparing(rank -> rank.row().doc()).thenComparingInt(rank -> rank.row().page()));
    // Returns a view of the sorted list, not a copy.
    return ranked.subList(0, Math.min(limit, ranked.size()));
  }

  private static Map<String, Integer> concepts() {
    final var map = new HashMap<String, Integer>();
    for (int c = 0; c < CONCEPTS.length; c++) for (final var term : CONCEPTS[c].split(" "))
      map.merge(term, 1 << c, (left, right) -> left | right);
    return Map.copyOf(map);
  }
  /**
   * Declared after CONCEPTS, so static initialisation has filled that array when concepts() runs.
   */
  static final Map<String, Integer> TERM = concepts();
}
