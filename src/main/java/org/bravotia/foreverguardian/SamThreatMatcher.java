/*
 * Turns hostnames into the 16-byte keys held in the threat index, searches that sorted file on
 * disk, and derives heuristic warnings from a raw URL. normalize canonicalizes a host or returns
 * null, signature hashes the canonical form, and contains binary-searches the file for that hash.
 * warningSignals works independently of the index and returns a list rather than throwing.
 */
package org.bravotia.foreverguardian;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.IDN;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class SamThreatMatcher {
    private SamThreatMatcher() {
    }

    /**
     * Returns null for null, too short or too long input, names without a dot, empty labels, a
     * leading hyphen, or a failed IDN conversion; "Example.COM." becomes "example.com".
     */
    public static String normalize(String host) {
        if (host == null || host.length() < 4 || host.length() > 253)
            return null;
        try {
            String h = IDN.toASCII(host.trim().toLowerCase(Locale.ROOT)
                    .replaceAll("\\.$", ""), IDN.USE_STD3_ASCII_RULES)
                    .toLowerCase(Locale.ROOT);
            if (h.length() < 4 || h.length() > 253 || !h.contains(".")
                    || h.contains("..") || h.startsWith(".") || h.endsWith(".")
                    || h.startsWith("-") || h.contains(" "))
                return null;
            return h;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    // First 16 bytes of the SHA-256 of the normalized host.
    public static byte[] signature(String host) throws Exception {
        String h = normalize(host);
        if (h == null)
            return null;
        // Only the first 16 bytes are kept, matching the size of each index record.
        byte[] full = MessageDigest.getInstance("SHA-256")
                .digest(h.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(full, 16);
    }

    /**
     * Bytes are compared as unsigned values, so 0x80 sorts above 0x7f; the search only works if
     * the index is sorted in this same order.
     */
    private static int compare(byte[] a, byte[] b) {
        for (int i = 0; i < 16; i++) {
            int x = a[i] & 0xff;
            int y = b[i] & 0xff;
            if (x != y)
                return Integer.compare(x, y);
        }
        return 0;
    }

    // Binary search over the sorted 16-byte records of the index file.
    public static boolean contains(File file, String host) throws IOException {
        byte[] sig;
        try {
            sig = signature(host);
        } catch (Exception e) {
            throw new IOException(e);
        }
        // A host that cannot be normalized, or a missing file, gives false rather than an error.
        if (sig == null || file == null || !file.isFile())
            return false;

        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long len = in.length();
            // The file must hold a positive whole number of 16-byte records.
            if (len % 16 != 0 || len <= 0)
                throw new IOException("Invalid local threat index");
            long lo = 0, hi = len / 16 - 1;
            byte[] row = new byte[16];
            while (lo <= hi) {
                // Computing mid this way keeps lo + hi from overflowing; record mid starts at byte
                // mid * 16.
                long mid = lo + (hi - lo) / 2;
                in.seek(mid * 16);
                in.readFully(row);
                int cmp = compare(sig, row);
                if (cmp == 0)
                    return true;
                if (cmp < 0)
                    hi = mid - 1;
                else
                    lo = mid + 1;
            }
            return false;
        }
    }

    /**
     * Never returns null; each heuristic that fires adds one message.
     */
    public static List<String> warningSignals(String rawUrl) {
        List<String> out = new ArrayList<>();
        if (rawUrl == null)
            return out;
        String u = rawUrl.toLowerCase(Locale.ROOT);
        if (u.startsWith("http://"))
            out.add("Connection is not HTTPS; your login information may be exposed in transit.");
        try {
            URI uri = new URI(rawUrl);
            String host = uri.getHost();
            if (host != null) {
                String h = host.toLowerCase(Locale.ROOT);
                if (h.contains("xn--"))
                    out.add("Domain uses internationalized/punycode spelling; verify each character.");
                if (h.matches("(?i)^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$"))
                    out.add("Site uses a raw IP address rather than a domain; verify whom it belongs to.");
                // Six or more labels trigger this, for example a.b.c.d.example.com.
                if (h.split("\\.").length >= 6)
                    out.add("Unusually long subdomain chain; verify the exact hostname.");
            }
            if (uri.getRawUserInfo() != null)
                out.add("URL contains an embedded username, which can disguise the real domain.");
        } catch (Exception ignored) {
            out.add("The page address could not be fully verified.");
        }
        return out;
    }
}
