// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.document;

import android.content.Context;
import android.net.Uri;
import androidx.annotation.NonNull;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.utils.Size;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Opens a PDF by reading it naively: every "/Type /Page" object (not /Pages) is a page, in the order of the
 * page tree if it holds them all, else in file order (objects of /ObjStm object streams included); its
 * /MediaBox gives its size, the literal strings of the Tj, TJ, ' and " operators of its /Contents streams
 * (plain or /FlateDecode) give its text, and its /Link annotations with a /URI give its links. Encrypted
 * content is not read.
 */
public final class PdfDocumentLoader {
    private static final int READ_BLOCK = 64 * 1024;
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
        "/MediaBox\\s*\\[\\s*([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s*\\]");
    private static final Pattern CONTENTS = Pattern.compile("/Contents\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)");
    private static final Pattern ANNOTS = Pattern.compile("/Annots\\s*\\[([^\\]]*)\\]");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm");
    private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");
    private static final Pattern CATALOG = Pattern.compile("/Type\\s*/Catalog");
    private static final Pattern PAGES_ROOT = Pattern.compile("/Pages\\s+(\\d+\\s+\\d+)\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R");
    private static final String STRING = "\\(((?:\\\\.|[^\\\\)])*)\\)";
    private static final Pattern URI = Pattern.compile("/URI\\s*" + STRING, Pattern.DOTALL);
    private static final Pattern TEXT_OP = Pattern.compile(
        "\\[((?:\\\\.|[^\\]\\\\])*)\\]\\s*TJ|" + STRING + "\\s*(?:Tj|'|\")", Pattern.DOTALL);
    private static final Pattern ARRAY_ITEM = Pattern.compile(STRING + "|([-+]?[\\d.]+)", Pattern.DOTALL);

    private PdfDocumentLoader() {
    }

    /** Reads a file (file: or no scheme) or a content: address; the uid is the MD5 of the bytes. */
    @NonNull public static PdfDocument openDocument(@NonNull Context context, @NonNull Uri uri) throws IOException {
        String scheme = uri.getScheme();
        try (InputStream in = scheme == null || "file".equals(scheme)
            ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[READ_BLOCK];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            byte[] pdf = out.toByteArray();
            return parse(md5(pdf), pdf);
        }
    }

    /** Reads every byte of the provider, in blocks; the uid is the provider's. */
    @NonNull public static PdfDocument openDocument(@NonNull Context context, @NonNull DataProvider provider) throws IOException {
        long size = provider.getSize();
        if (size <= 0) throw new IOException("The data provider has no data");
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) size);
        while (out.size() < size) {
            byte[] block = provider.read(Math.min(READ_BLOCK, size - out.size()), out.size());
            if (block.length == 0) throw new IOException("The data provider stopped at " + out.size() + " of " + size);
            out.write(block, 0, block.length);
        }
        return parse(provider.getUid(), out.toByteArray());
    }

    static PdfDocument parse(String uid, byte[] bytes) throws IOException {
        // ISO-8859-1 maps each byte to one char, so stream data can be taken back as bytes.
        String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF")) throw new IOException("Not a PDF document");
        Map<String, String> objects = new HashMap<>();
        // A later definition of an object (an incremental update) replaces the earlier one.
        Set<String> found = new LinkedHashSet<>();
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            String body = object.group(3);
            objects.put(object.group(1) + " " + object.group(2), body);
            found.add(object.group(1) + " " + object.group(2));
            // Which copy of an object counts goes by its position in the file; the SDK goes by the
            // cross-reference table.
            if (OBJECT_STREAM.matcher(dictionary(body)).find()) found.addAll(unpack(body, objects));
        }
        List<String> scanned = new ArrayList<>();
        for (String ref : found) {
            if (PAGE.matcher(dictionary(objects.get(ref))).find()) scanned.add(ref);
        }
        // Pages go in the order of the page tree (from the catalog's /Pages) when it holds every page found.
        List<String> ordered = new ArrayList<>();
        for (String ref : found) {
            Matcher root = PAGES_ROOT.matcher(dictionary(objects.get(ref)));
            if (CATALOG.matcher(dictionary(objects.get(ref))).find() && root.find()) {
                walk(root.group(1), objects, ordered, 0);
                break;
            }
        }
        List<String> pages = new ArrayList<>();
        for (String ref : ordered.size() == scanned.size() ? ordered : scanned) pages.add(dictionary(objects.get(ref)));
        Matcher firstBox = MEDIA_BOX.matcher(pdf);
        // A page without its own box inherits one from its page tree: the file's first box stands for it.
        Size inherited = firstBox.find() ? size(firstBox) : new Size(612, 792);
        List<Size> sizes = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<List<LinkAnnotation>> links = new ArrayList<>();
        for (String page : pages) {
            Matcher box = MEDIA_BOX.matcher(page);
            sizes.add(box.find() ? size(box) : inherited);
            StringBuilder text = new StringBuilder();
            Matcher contents = CONTENTS.matcher(page);
            if (contents.find()) {
                for (String ref : refs(contents.group(1))) appendText(text, streamOf(objects.get(ref)));
            }
            texts.add(text.toString().trim());
            List<LinkAnnotation> pageLinks = new ArrayList<>();
            Matcher annots = ANNOTS.matcher(page);
            if (annots.find()) {
                for (String ref : refs(annots.group(1))) {
                    String annot = objects.get(ref);
                    Matcher uri = annot == null ? null : URI.matcher(annot);
                    // Only links with a /URI are kept; the SDK also gives links to pages, other
                    // files and other actions.
                    if (uri != null && annot.contains("/Link") && uri.find()) {
                        pageLinks.add(new LinkAnnotation(sizes.size() - 1, new UriAction(unescape(uri.group(1)))));
                    }
                }
            }
            links.add(pageLinks);
        }
        return new PdfDocument(uid, sizes, texts, links);
    }

    /** The objects of a compressed object stream (/Type /ObjStm), put in objects; returns their refs. */
    private static List<String> unpack(String body, Map<String, String> objects) {
        List<String> refs = new ArrayList<>();
        String data = streamOf(body);
        Matcher first = FIRST.matcher(dictionary(body));
        if (!first.find()) return refs;
        int start = Integer.parseInt(first.group(1));
        if (start > data.length()) return refs;
        String[] header = data.substring(0, start).trim().split("\\s+");
        for (int i = 0; i + 1 < header.length; i += 2) {
            int from = start + Integer.parseInt(header[i + 1]);
            int to = i + 3 < header.length ? start + Integer.parseInt(header[i + 3]) : data.length();
            if (from > to || to > data.length()) break;
            objects.put(header[i] + " 0", data.substring(from, to));
            refs.add(header[i] + " 0");
        }
        return refs;
    }

    private static void walk(String ref, Map<String, String> objects, List<String> pages, int depth) {
        String body = objects.get(ref);
        if (body == null || depth > 32) return;
        if (PAGE.matcher(dictionary(body)).find()) {
            pages.add(ref);
            return;
        }
        Matcher kids = KIDS.matcher(dictionary(body));
        if (kids.find()) {
            for (String kid : refs(kids.group(1))) walk(kid, objects, pages, depth + 1);
        }
    }

    private static String dictionary(String body) {
        int stream = body.indexOf("stream");
        return stream < 0 ? body : body.substring(0, stream);
    }

    private static Size size(Matcher box) {
        float x1 = Float.parseFloat(box.group(1)), y1 = Float.parseFloat(box.group(2));
        float x2 = Float.parseFloat(box.group(3)), y2 = Float.parseFloat(box.group(4));
        return new Size(Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    private static List<String> refs(String text) {
        List<String> refs = new ArrayList<>();
        Matcher ref = REF.matcher(text);
        while (ref.find()) refs.add(ref.group(1) + " " + ref.group(2));
        return refs;
    }

    /** The decoded data of a stream object, or "" if it is missing or has a filter other than Flate. */
    private static String streamOf(String body) {
        if (body == null) return "";
        int start = body.indexOf("stream");
        int end = body.lastIndexOf("endstream");
        if (start < 0 || end < start) return "";
        start += "stream".length();
        if (body.startsWith("\r\n", start)) start += 2;
        else if (body.startsWith("\n", start) || body.startsWith("\r", start)) start += 1;
        String dict = body.substring(0, start);
        String data = body.substring(start, end);
        if (!dict.contains("/Filter")) return data;
        // Other filters (ASCIIHex, ASCII85, LZW and the rest) give no text here; the SDK decodes
        // every standard filter.
        if (!dict.contains("/FlateDecode")) return "";
        Inflater inflater = new Inflater();
        inflater.setInput(data.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[READ_BLOCK];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            return "";
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void appendText(StringBuilder text, String content) {
        // Hex strings and the fonts' encodings are ignored, so text in many embedded fonts comes
        // out wrong or missing; the SDK maps glyphs through each font.
        Matcher op = TEXT_OP.matcher(content);
        while (op.find()) {
            if (text.length() > 0) text.append(' ');
            if (op.group(1) != null) {
                // TJ: kerned pieces of one run; a shift of more than a tenth of the font size stands for a space.
                Matcher item = ARRAY_ITEM.matcher(op.group(1));
                while (item.find()) {
                    if (item.group(1) != null) text.append(unescape(item.group(1)));
                    else if (Float.parseFloat(item.group(2)) < -100) text.append(' ');
                }
            } else {
                text.append(unescape(op.group(2)));
            }
        }
    }

    /** Undoes the escapes of a PDF literal string. */
    private static String unescape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case '\r': if (i + 1 < s.length() && s.charAt(i + 1) == '\n') i++; break;
                case '\n': break;
                default:
                    if (e >= '0' && e <= '7') {
                        int end = i;
                        while (end < s.length() && end < i + 3 && s.charAt(end) >= '0' && s.charAt(end) <= '7') end++;
                        out.append((char) Integer.parseInt(s.substring(i, end), 8));
                        i = end - 1;
                    } else {
                        out.append(e);
                    }
            }
        }
        return out.toString();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
