/*
 * Provides the binary encoding, hashing and Ed25519 signing the other classes share, plus bounded
 * file reads and atomic writes. Values are big-endian ints and length-prefixed byte strings; read
 * parses a whole array and fails on leftover bytes, and every length is range-checked before
 * reading. id hashes a type-tagged value with SHA-256, while seal and open sign and verify a
 * type-tagged message, so a signature made for one type does not verify under another. Every
 * failed check surfaces as an IOException through need.
 */
package normetec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

final class Wire {
  /**
   * 12 MiB: the largest signed envelope, sealed body or tool output read.
   */
  static final int LIMIT = 12_582_912;
  static final HexFormat HEX = HexFormat.of();
  record Signed(byte[] body, byte[] signature) {}

  @FunctionalInterface interface Put { void write(DataOutputStream out) throws IOException; }
  @FunctionalInterface interface Get<T> { T read(DataInputStream in) throws IOException; }
  static void need(final boolean ok, final String error) throws IOException { if (!ok) throw new IOException(error); }
  /**
   * Closing the DataOutputStream flushes it before the bytes are copied out.
   */
  static byte[] write(final Put put) throws IOException {
    final var out = new ByteArrayOutputStream();
    try (var data = new DataOutputStream(out)) { put.write(data); }
    return out.toByteArray();
  }
  /**
   * Early end of input throws EOFException; extra input fails the trailing-bytes check, so a
   * parser must consume the array exactly.
   */
  static <T> T read(final byte[] bytes, final Get<T> get) throws IOException {
    try (var data = new DataInputStream(new ByteArrayInputStream(bytes))) {
      final var value = get.read(data); need(data.read() == -1, "trailing bytes"); return value;
    }
  }
  /**
   * Bounds are inclusive; equal bounds demand an exact value.
   */
  static int count(final DataInputStream in, final int minimum, final int maximum) throws IOException {
    final int value = in.readInt();
    need(value >= minimum && value <= maximum, "integer outside its field bounds");
    return value;
  }
  static void blob(final DataOutputStream out, final byte[] bytes) throws IOException {
    out.writeInt(bytes.length); out.write(bytes);
  }
  /**
   * The declared length is checked against limit before reading; a short read means the input
   * ended first.
   */
  static byte[] blob(final DataInputStream in, final int limit) throws IOException {
    final int length = count(in, 0, limit); final var bytes = in.readNBytes(length);
    need(bytes.length == length, "truncated field"); return bytes;
  }
  /**
   * Strict encoder: an unpaired surrogate throws instead of being written with replacement bytes.
   */
  static void str(final DataOutputStream out, final String value) throws IOException {
    final var bytes = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(value));
    final var raw = new byte[bytes.remaining()]; bytes.get(raw); blob(out, raw);
  }
  /**
   * limit counts UTF-8 bytes, not characters.
   */
  static String str(final DataInputStream in, final int limit) throws IOException {
    return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(blob(in, limit))).toString();
  }
  /**
   * Length-prefixing both tag and value keeps different (type, value) pairs from producing the
   * same bytes.
   */
  static byte[] typed(final String type, final byte[] value) throws IOException {
    return write(out -> { str(out, type); blob(out, value); });
  }
  static byte[] hash(final byte[] value) {
    try { return MessageDigest.getInstance("SHA-256").digest(value); }
    catch (final NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
  }
  /**
   * Lowercase 64-character hex, so results always pass digest.
   */
  static String id(final String type, final byte[] value) throws IOException {
    return HEX.formatHex(hash(typed("normetec/v1/" + type, value)));
  }
  static String digest(final String value) throws IOException {
    need(value.matches("[0-9a-f]{64}"), "invalid identifier"); return value;
  }
  static PublicKey publicKey(final byte[] encoded) throws GeneralSecurityException {
    return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
  }
  static PrivateKey privateKey(final byte[] encoded) throws GeneralSecurityException {
    return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(encoded));
  }
  static KeyPair keyPair() throws GeneralSecurityException {
    return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
  }
  static boolean verifyRaw(final PublicKey key, final byte[] message, final byte[] signature)
      throws GeneralSecurityException {
    final var verifier = Signature.getInstance("Ed25519");
    verifier.initVerify(key); verifier.update(message); return verifier.verify(signature);
  }
  /**
   * The signature covers the tagged message but only value and signature are stored; open must be
   * given the same type to rebuild it.
   */
  static byte[] seal(final String type, final byte[] value, final PrivateKey key)
      throws IOException, GeneralSecurityException {
    final var signature = Signature.getInstance("Ed25519");
    signature.initSign(key); signature.update(typed("normetec/v1/sign/" + type, value));
    final var raw = signature.sign();
    return write(out -> { blob(out, value); blob(out, raw); });
  }
  static byte[] open(final String type, final byte[] bytes, final PublicKey key)
      throws IOException, GeneralSecurityException {
    // Any signature not exactly 64 bytes is rejected before verification.
    final var signed = read(bytes, in -> new Signed(blob(in, LIMIT), blob(in, 64)));
    need(signed.signature().length == 64 && verifyRaw(key, typed("normetec/v1/sign/" + type,
      signed.body()), signed.signature()), "invalid " + type + " signature");
    return signed.body();
  }
  /**
   * Known-answer checks: SHA-256 of the bytes abc against a fixed digest, a fixed Ed25519 key and
   * signature accepted over an empty message and rejected over a one-byte one, then a fresh key
   * pair round-tripped through seal and open.
   */
  static void selfTest() throws Exception {
    need(HEX.formatHex(hash(new byte[] {'a', 'b', 'c'})).equals(
      "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), "SHA-256 known answer");
    final var rfc = publicKey(HEX.parseHex(
      "302a300506032b6570032100d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"));
    final var vector = HEX.parseHex(
      "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");
    need(verifyRaw(rfc, new byte[0], vector) && !verifyRaw(rfc, new byte[] {0}, vector),
      "Ed25519 known answer");
    final var pair = keyPair();
    need(java.util.Arrays.equals(open("self-test", seal("self-test", new byte[] {1},
      pair.getPrivate()), pair.getPublic()), new byte[] {1}), "signature round trip");
  }
  static byte[] bounded(final Path path, final int limit) throws IOException {
    try (var in = Files.newInputStream(path)) {
      // Reading one byte past limit detects an oversize file without reading the rest.
      final var bytes = in.readNBytes(limit + 1); need(bytes.length <= limit, "file exceeds its bound");
      return bytes;
    }
  }
  static void atomic(final Path path, final byte[] bytes) throws IOException {
    final var absolute = path.toAbsolutePath(); Files.createDirectories(absolute.getParent());
    // The temporary file sits in the target's directory so the rename stays on one file system;
    // force(true) puts data and metadata on disk first, so readers see either the old or the
    // complete new content. After a successful move the finally block finds nothing to delete; on
    // failure it removes the partial file.
    final var temporary = Files.createTempFile(absolute.getParent(), ".write-", ".tmp");
    try {
      try (var file = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
        final var buffer = java.nio.ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) file.write(buffer);
        file.force(true);
      }
      Files.move(temporary, absolute, StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);
    } finally { Files.deleteIfExists(temporary); }
  }
}
