/*
 * Keeps a local, checksum-verified file of 16-byte host hashes up to date and answers lookups
 * against it. Each check first calls updateIfNeeded, which may fetch status metadata and then the
 * binary list, write it to a temporary file and rename it over the index. SharedPreferences holds
 * the timestamps and checksum that decide when a refresh is due. The lookup and the URL warning
 * heuristics are delegated to SamThreatMatcher, and the outcome is returned as a Result. Refresh
 * failures are logged and leave the previous file in place.
 */
package org.bravotia.foreverguardian;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class SamThreatIndex {
    /**
     * matched reports a hit in the local index only; available is false when no index file exists
     * or reading it failed; stale is true only when available and the source time is unknown or
     * older than 36 hours; updated is the source epoch in milliseconds, 0 if none was recorded.
     */
    public static final class Result {
        public final boolean matched;
        public final boolean available;
        public final boolean stale;
        public final int entries;
        public final long updated;
        public final List<String> signals;

        Result(boolean m, boolean a, boolean s, int e, long u, List<String> sig) {
            matched = m;
            available = a;
            stale = s;
            entries = e;
            updated = u;
            signals = sig;
        }
    }

    private static final String HOME =
            "https://app.guardian-feed.example/creator-api/guardian-sam-intelligence/";
    private static final long TWELVE_HOURS = 12 * 60 * 60 * 1000L;
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    private final Context context;
    private final SharedPreferences prefs;
    private final File index;

    public SamThreatIndex(Context app) {
        context = app.getApplicationContext();
        prefs = this.context.getSharedPreferences("sam_intelligence", Context.MODE_PRIVATE);
        index = new File(this.context.getFilesDir(), "guardian-sam-domain-hashes-v1.bin");
    }

    // Downloads a resource, refusing redirects and bodies larger than max bytes.
    private static byte[] get(String u, int max) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(20_000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "ForeverGuardianSam/0.4.8 (local reputation list)");
        try {
            // Any status other than 200 fails here, including 3xx responses, since redirects are
            // not followed.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Feed unavailable: HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[32768];
                int n, total = 0;
                // total counts every byte read so far, and the read that pushes it past max aborts
                // before its bytes are kept; with max 14000 a 14000-byte body passes and a
                // 14001-byte body fails.
                while ((n = in.read(b)) >= 0) {
                    total += n;
                    if (total > max)
                        throw new IOException("Oversized threat feed");
                    out.write(b, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    private static String digest(byte[] value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder out = new StringBuilder();
        for (byte b : hash)
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    private void updateIfNeeded() {
        long now = System.currentTimeMillis();
        long previousSource = prefs.getLong("source_epoch", 0);
        long sourceAge = now - previousSource;
        // Fresh needs the file present, a successful check within 12 hours, and source data
        // younger than 36 hours; if source_epoch was never stored, sourceAge equals now and fresh
        // is false.
        boolean fresh = index.isFile()
                && now - prefs.getLong("last_success", 0) < TWELVE_HOURS
                && sourceAge < 36L * ONE_HOUR;
        // Retry sooner when the source data has gone stale.
        long backoff = sourceAge >= 36L * ONE_HOUR ? 5L * 60 * 1000 : ONE_HOUR;
        // last_attempt throttles network use: with source data 40 hours old and the last attempt 3
        // minutes ago this returns, and at 6 minutes it retries; with current source data the wait
        // is an hour.
        if (fresh || now - prefs.getLong("last_attempt", 0) < backoff)
            return;
        // Recorded before any download so that a failing attempt still counts toward the backoff.
        prefs.edit().putLong("last_attempt", now).apply();
        File partial = new File(context.getFilesDir(), "guardian-sam-domain-hashes-v1.tmp");
        try {
            JSONObject meta = new JSONObject(new String(
                    get(HOME + "status.json", 14_000), StandardCharsets.UTF_8));
            int entries = meta.getInt("entries");
            int bytes = meta.getInt("index_bytes");
            // Each entry is one 16-byte record, so index_bytes must equal entries times 16; 800000
            // entries give 12,800,000 bytes, within the 13,000,000 cap and the download limit
            // below.
            if (entries < 1000 || entries > 800_000
                    || bytes != entries * 16 || bytes > 13_000_000) {
                throw new IOException("Threat index metadata rejected");
            }
            String expected = meta.getString("index_sha256");
            if (!expected.matches("[0-9a-f]{64}"))
                throw new IOException("Threat index checksum format invalid");
            long sourceEpoch;
            try {
                sourceEpoch = Instant.parse(meta.getString("last_checked_utc")).toEpochMilli();
            } catch (Exception e) {
                throw new IOException("No verifiable source update time");
            }
            // Tolerates up to five minutes of clock difference between the source and this device.
            if (sourceEpoch > System.currentTimeMillis() + 5L * 60 * 1000) {
                throw new IOException("Source timestamp is in the future");
            }
            // An unchanged checksum with the file present only refreshes the timestamps and skips
            // the large download.
            if (index.isFile() && expected.equals(prefs.getString("sha256", ""))) {
                prefs.edit().putLong("last_success", now)
                        .putLong("source_epoch", sourceEpoch).apply();
                return;
            }
            byte[] data = get(HOME + "active-host-hash128.bin", 13_000_000);
            // Both the length and the SHA-256 must match the metadata before anything is written
            // to disk.
            if (data.length != bytes || !digest(data).equals(expected)) {
                throw new IOException("Threat index checksum mismatch");
            }
            try (FileOutputStream out = new FileOutputStream(partial)) {
                out.write(data);
                // Syncing before the rename pushes the bytes to storage, so the renamed file is
                // complete even after a crash.
                out.getFD().sync();
            }
            // The rename means SamThreatMatcher.contains sees either the old or the new complete
            // file; the fallback replaces it without that guarantee.
            try {
                Files.move(partial.toPath(), index.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException rename) {
                Files.move(partial.toPath(), index.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Preferences change only after the move succeeds, so the stored sha256 and entries
            // describe the file on disk.
            prefs.edit().putLong("last_success", now).putInt("entries", entries)
                    .putString("sha256", expected)
                    .putString("source_time", meta.optString("last_checked_utc", "unknown"))
                    .putLong("source_epoch", sourceEpoch).apply();
        } catch (Exception e) {
            Log.w("GuardianSam", "Could not refresh local threat indicators; using previous verified list if available", e);
            // Only the temporary file is removed; the existing index stays usable.
            if (partial.exists())
                partial.delete();
        }
    }

    public Result check(String host, String rawUrl) {
        // The refresh runs on the caller's thread and can block on the network up to the connect
        // and read timeouts.
        updateIfNeeded();
        List<String> signals = SamThreatMatcher.warningSignals(rawUrl);
        boolean available = index.isFile();
        boolean match = false;
        if (available) {
            try {
                match = SamThreatMatcher.contains(index, host);
            } catch (IOException e) {
                Log.w("GuardianSam", "Local indicator lookup unavailable", e);
                // A read error, such as a file length that is not a multiple of 16, is reported as
                // unavailable rather than as no match.
                available = false;
            }
        }
        long updated = prefs.getLong("source_epoch", 0);
        boolean stale = available
                && (updated == 0
                || System.currentTimeMillis() - updated > 36L * ONE_HOUR);
        // entries comes from the last successful download and is 0 if there has been none.
        return new Result(match, available, stale,
                prefs.getInt("entries", 0), updated, signals);
    }
}
