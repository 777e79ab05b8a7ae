// Replacement server (stand-in for the app's download and DRM services), part of stubs/server: what the server
// makes in code rather than ships: solid-colour placeholder PNGs, the issue PDF, the issue archive (.dly), the DRM
// block bound to a device signature and the "jdly" credentials, all in the formats of the native library's
// replacement (stubs/native/anDeliveryCore.c, its top comment).
package fr.epresse.android.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class IssueFiles {

  /** The 16 bytes the downloader drops before it applies the DRM block. */
  static final byte[] DRM_HEADER = "EPRESSE-DRM-V1\0\0".getBytes(StandardCharsets.US_ASCII);

  private IssueFiles() {
  }

  /** A solid-colour RGB PNG: signature, IHDR, one IDAT of zero-filtered rows, IEND. */
  public static byte[] png(int width, int height, int rgb) {
    try {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
          row[1 + x * 3] = (byte) (rgb >> 16);
          row[2 + x * 3] = (byte) (rgb >> 8);
          row[3 + x * 3] = (byte) rgb;
        }
        for (int y = 0; y < height; y++) {
          z.write(row);
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
      chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
          .put((byte) 0).put((byte) 0).put((byte) 0).array());
      chunk(out, "IDAT", raw.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
    byte[] name = type.getBytes(StandardCharsets.US_ASCII);
    out.write(ByteBuffer.allocate(4).putInt(data.length).array());
    out.write(name);
    out.write(data);
    CRC32 crc = new CRC32();
    crc.update(name);
    crc.update(data);
    out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }

  /** A plain PDF of the given page titles, one line of text a page (Helvetica, no images). */
  public static byte[] pdf(List<String> pages) {
    List<String> objects = new ArrayList<>();
    int n = pages.size();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < n; i++) {
      kids.append(4 + 2 * i).append(" 0 R ");
    }
    objects.add("<< /Type /Catalog /Pages 2 0 R >>");
    objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
    objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
    for (int i = 0; i < n; i++) {
      String text = pages.get(i).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
      String stream = "BT /F1 18 Tf 50 780 Td (" + text + ") Tj ET";
      objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> "
          + "/Contents " + (5 + 2 * i) + " 0 R >>");
      objects.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
    }
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    List<Integer> offsets = new ArrayList<>();
    for (int i = 0; i < objects.size(); i++) {
      offsets.add(pdf.length());
      pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
    }
    int xref = pdf.length();
    pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
    for (int offset : offsets) {
      pdf.append(String.format("%010d 00000 n \n", offset));
    }
    pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
        .append(xref).append("\n%%EOF\n");
    return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  /** An issue archive as served, with the content key that its DRM blocks carry. */
  public static final class Archive {
    final String uid;
    final byte[] contentKey;
    public final byte[] bytes;

    Archive(String uid, byte[] contentKey, byte[] bytes) {
      this.uid = uid;
      this.contentKey = contentKey;
      this.bytes = bytes;
    }
  }

  /**
   * The issue archive (.dly) in the format of stubs/native/anDeliveryCore.c (its top comment), kept in this one
   * method: a zip of dly.txt (key=value lines: uid, scrambling, ltr, summary, keycheck = hex SHA-256 of the 16-byte
   * content key CK, title, pages), document.pdf scrambled as PDF XOR STREAM(CK, uid), thumbs/&lt;i&gt;.png (0-based)
   * and xmlcontentv3.dat (a nested zip holding toc.json and the given content: Entities/, Images/). drm.dat is
   * written on the device by applyDRMblock.
   */
  public static Archive archive(Map<String, Object> meta, byte[] pdf, List<byte[]> thumbnails, Map<String, Object> toc,
      Map<String, byte[]> contentFiles, byte[] contentKey) {
    try {
      String uid = String.valueOf(meta.get("uid"));
      StringBuilder dly = new StringBuilder();
      meta.forEach((k, v) -> dly.append(k).append('=').append(v).append('\n'));
      dly.append("keycheck=").append(hex(digest("SHA-256", contentKey))).append('\n');
      byte[] scrambled = pdf.clone();
      stream(contentKey, uid.getBytes(StandardCharsets.UTF_8), scrambled);
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(content)) {
        entry(zip, "toc.json", Json.write(toc).getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : contentFiles.entrySet()) {
          entry(zip, file.getKey(), file.getValue());
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(out)) {
        entry(zip, "dly.txt", dly.toString().getBytes(StandardCharsets.UTF_8));
        entry(zip, "document.pdf", scrambled);
        for (int i = 0; i < thumbnails.size(); i++) {
          entry(zip, "thumbs/" + i + ".png", thumbnails.get(i));
        }
        entry(zip, "xmlcontentv3.dat", content.toByteArray());
      }
      return new Archive(uid, contentKey, out.toByteArray());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(bytes);
    zip.closeEntry();
  }

  /** data ^= STREAM(key, nonce) = SHA-256(key || nonce || be32(0)) || SHA-256(key || nonce || be32(1)) || ... */
  static void stream(byte[] key, byte[] nonce, byte[] data) {
    for (int off = 0, i = 0; off < data.length; off += 32, i++) {
      byte[] block = digest("SHA-256", ByteBuffer.allocate(key.length + nonce.length + 4).put(key).put(nonce).putInt(i).array());
      for (int j = 0; j < 32 && off + j < data.length; j++) {
        data[off + j] ^= block[j];
      }
    }
  }

  /** The device signature the native library computes: hex SHA-256 of "sgn6.0:" + device id. */
  static String deviceSignature(String deviceId) {
    return hex(digest("SHA-256", ("sgn6.0:" + deviceId).getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * The DRM block for one archive and one device signature: the 16-byte header the downloader drops, then the lines
   * uid=, sgn= and key= (CK XOR the first 16 bytes of SHA-256("dly-drm-v1:" + sgn)), so only that device unwraps CK.
   */
  public static byte[] drmBlock(Archive archive, String signature) {
    byte[] mask = digest("SHA-256", ("dly-drm-v1:" + signature).getBytes(StandardCharsets.UTF_8));
    byte[] wrapped = new byte[16];
    for (int i = 0; i < 16; i++) {
      wrapped[i] = (byte) (archive.contentKey[i] ^ mask[i]);
    }
    String block = "uid=" + archive.uid + "\nsgn=" + signature + "\nkey=" + hex(wrapped) + "\n";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(DRM_HEADER);
    out.writeBytes(block.getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  private static final byte[] JDLY_KEY = digest("SHA-256", "anDeliveryCore-jdly-v1".getBytes(StandardCharsets.US_ASCII));

  /** JNICore.encryptJdly: Base64(nonce[16] || plain XOR STREAM(SHA-256("anDeliveryCore-jdly-v1"), nonce)). */
  static String encodeJdly(String plain, byte[] nonce) {
    byte[] text = plain.getBytes(StandardCharsets.UTF_8);
    stream(JDLY_KEY, nonce, text);
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + text.length).put(nonce, 0, 16).put(text).array());
  }

  /** Reverses encryptJdly. */
  public static String decodeJdly(String value) {
    byte[] all = Base64.getMimeDecoder().decode(value.trim());
    if (all.length < 16) {
      throw new IllegalArgumentException("jdly value too short");
    }
    byte[] text = java.util.Arrays.copyOfRange(all, 16, all.length);
    stream(JDLY_KEY, java.util.Arrays.copyOf(all, 16), text);
    return new String(text, StandardCharsets.UTF_8);
  }

  /** Content-MD5 as JNICore.fileMd5 gives it: lower-case hex. */
  static String md5(byte[] bytes) {
    return hex(digest("MD5", bytes));
  }

  static byte[] digest(String algorithm, byte[] bytes) {
    try {
      return MessageDigest.getInstance(algorithm).digest(bytes);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }
}
