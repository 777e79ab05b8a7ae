// Replacement server (stand-in for the app's download and DRM services), part of stubs/server: what the server
// makes in code rather than ships: solid-colour placeholder PNGs, the issue PDF, the issue archive (.dly) in the
// format of the native library's replacement (stubs/native), the DRM block bound to a device signature, and the
// "jdly" token encoding the client applies with JNICore.encryptJdly.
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

final class IssueFiles {

  /** The 16 bytes the downloader drops before it applies the DRM block. */
  static final byte[] DRM_HEADER = "EPRESSE-DRM-V1\0\0".getBytes(StandardCharsets.US_ASCII);

  private IssueFiles() {
  }

  /** A solid-colour RGB PNG: signature, IHDR, one IDAT of zero-filtered rows, IEND. */
  static byte[] png(int width, int height, int rgb) {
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
  static byte[] pdf(List<String> pages) {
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

  /**
   * The issue archive (.dly) as the native library's replacement reads it. Kept in this one method so the format can
   * follow stubs/native: a zip holding meta.json, the issue PDF document.pdf, page thumbnails thumbs/&lt;i&gt;.png
   * (0-based) and xmlcontentv3.dat (itself a zip holding toc.json). No DRM yet: drm.json is added by applyDRMblock.
   */
  static byte[] archive(Map<String, Object> meta, byte[] pdf, List<byte[]> thumbnails, Map<String, Object> toc) {
    try {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(content)) {
        zip.putNextEntry(new ZipEntry("toc.json"));
        zip.write(Json.write(toc).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(out)) {
        entry(zip, "meta.json", Json.write(meta).getBytes(StandardCharsets.UTF_8));
        entry(zip, "document.pdf", pdf);
        for (int i = 0; i < thumbnails.size(); i++) {
          entry(zip, "thumbs/" + i + ".png", thumbnails.get(i));
        }
        entry(zip, "xmlcontentv3.dat", content.toByteArray());
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(bytes);
    zip.closeEntry();
  }

  /**
   * The DRM block for one archive and one device: the 16-byte header the downloader drops, then a JSON
   * {"uid", "signatures":[device signature], "issue_id", "mac"} where mac = hex SHA-256 of uid + ":" + signature,
   * which the native replacement checks against the archive's uid and the signatures it is given.
   */
  static byte[] drmBlock(String uid, String signature, long issueId) {
    String block = Json.write(Json.obj("uid", uid, "signatures", List.of(signature), "issue_id", issueId,
        "mac", hex(digest("SHA-256", (uid + ":" + signature).getBytes(StandardCharsets.UTF_8)))));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(DRM_HEADER);
    out.writeBytes(block.getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /** Reverses JNICore.encryptJdly: Base64 of the UTF-8 JSON; a value already in clear JSON is taken as is. */
  static String decodeJdly(String value) {
    String trimmed = value.trim();
    if (trimmed.startsWith("{")) {
      return trimmed;
    }
    return new String(Base64.getMimeDecoder().decode(trimmed), StandardCharsets.UTF_8);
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
