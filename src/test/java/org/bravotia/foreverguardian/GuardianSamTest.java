/*
 * Robolectric tests of Guardian Sam's site check. A feed object supplies a phishing host list, the
 * activity visits a page, and answerScan replays the page script's reply, so the status line, the
 * SAM button and the report dialog can be checked. Each test gets its own feed from serve() and
 * closes it in stop(). The last test calls SamThreatIndex directly to show how a downloaded list
 * is verified, stored and retried, and report() reads text from the dialog's whole view tree.
 */
package org.bravotia.foreverguardian;

import static org.bravotia.foreverguardian.UserActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FeedStandIn;

@RunWith(RobolectricTestRunner.class)
public class GuardianSamTest {
    /**
     * Clauses that each trip one policy rule: arbitration is reported as HIGH PRIORITY and
     * indemnity as REVIEW.
     */
    static final String ARBITRATION = "Any dispute shall be settled by binding arbitration.";
    static final String INDEMNITY = "You agree to indemnify the shop for any claim.";
    /**
     * A new feed for each test, so lists and request logs from one test never reach another.
     */
    FeedStandIn feed;

    @Before public void serve() throws Exception {
        feed = new FeedStandIn();
    }

    @After public void stop() {
        feed.close();
    }

    /** The listed hosts and a thousand others, as the feed holds at least that many. */
    static List<String> hosts(String... listed) {
        List<String> hosts = new ArrayList<>(Arrays.asList(listed));
        for (int host = 0; host < 1000; host++) hosts.add("host-" + host + ".example");
        return hosts;
    }

    /** Plays the page's answer to Sam's scan script, which runs 900 ms after the check starts. */
    static void answerScan(MainActivity activity, String text) throws Exception {
        // Advancing the main looper by 900 ms lets the delayed scan run, and the check that the
        // last script queries link elements makes sure it is the scan script being answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(shadowOf(activity.page).getLastEvaluatedJavascript().contains("document.querySelectorAll('a[href]')"));
        // The reply carries one linked policy page, which the report later counts as unavailable
        // rather than inspected.
        JSONObject scan = new JSONObject().put("text", text).put("title", "Page").put("links",
                new JSONArray().put(new JSONObject().put("name", "Terms").put("url", "https://app.brightloom.example/terms")));
        String before = activity.status.getText().toString();
        // WebView hands script results back as JSON-encoded values, so the object's text is quoted
        // once more before it reaches the callback.
        shadowOf(activity.page).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(scan.toString()));
        // Waiting for the status text to change avoids reading it before the background check has
        // posted its result.
        await(() -> !activity.status.getText().toString().equals(before));
    }

    static String report() {
        return text(dialog().getWindow().getDecorView());
    }

    @Test public void listedHostGetsAWarningThatDismissalSilences() throws Exception {
        feed.threats(hosts("phish.example"), Instant.now());
        MainActivity activity = start();
        visit(activity, "phish.example/login");
        // Until the scan reply arrives the button reads CHECK; it turns to a warning once the
        // listed host and the finding are known.
        assertEquals("🛡 CHECK", activity.samTraffic.getText().toString());
        answerScan(activity, ARBITRATION);
        assertEquals("⚠️ Sam: this hostname appears in a phishing threat list • 1 possible policy issue(s)", activity.status.getText().toString());
        assertEquals("⚠ SAM", activity.samTraffic.getText().toString());
        AlertDialog warning = dialog();
        assertEquals("🛡 Guardian Sam — website warning", shadowOf(warning).getTitle());
        assertTrue(report().contains("⚠️ LISTED IN PHISHING-DOMAIN DATABASE"));
        assertTrue(report().contains("HIGH PRIORITY · Mandatory arbitration"));
        // Dismissing with the positive button silences the warning for this host: after a second
        // visit on it the latest dialog is still the same one, not a new one.
        press(AlertDialog.BUTTON_POSITIVE);
        visit(activity, "phish.example/account");
        answerScan(activity, ARBITRATION);
        assertSame(warning, dialog());
    }

    @Test public void unlistedHostGetsNoMatchAndTheSamButtonShowsTheReport() throws Exception {
        feed.threats(hosts("phish.example"), Instant.now());
        MainActivity activity = start();
        visit(activity, "shop.example/cart");
        answerScan(activity, INDEMNITY);
        assertEquals("🛡 Sam: no phishing-feed match (not proof of safety) • 1 possible policy issue(s)", activity.status.getText().toString());
        // An unlisted host opens no dialog by itself; the report appears only when the SAM button
        // is tapped.
        assertNull(dialog());
        tap(activity, "🛡 SAM");
        assertEquals("🛡 Guardian Sam — site audit", shadowOf(dialog()).getTitle());
        String report = report();
        assertTrue(report.contains("No matching hostname in current phishing feed."));
        // 1001 is the one listed host plus the thousand padding hosts added by hosts().
        assertTrue(report.contains("Entries checked: 1001"));
        assertTrue(report.contains("Policies linked: 1 · successfully inspected: 0 · unavailable/unreadable: 1"));
        assertTrue(report.contains("REVIEW · Indemnification requirement"));
    }

    @Test public void feedDownLeavesTheListUnavailable() throws Exception {
        // With the feed closed before start, the check has no list to load and says so, rather
        // than reporting no match.
        feed.close();
        MainActivity activity = start();
        visit(activity, "shop.example/cart");
        tap(activity, "🛡 SAM");
        answerScan(activity, "Welcome.");
        assertEquals("🛡 Sam: reputation list unavailable; cannot verify this site", activity.status.getText().toString());
        assertTrue(report().contains("Phishing intelligence is unavailable. Site reputation could NOT be checked."));
    }

    /** The retry backoff after a failed or stale update runs out. */
    static void backoffRunsOut(Context app) {
        // Setting last_attempt to 0 makes the last try look long past, so the next check downloads
        // again.
        app.getSharedPreferences("sam_intelligence", Context.MODE_PRIVATE).edit().putLong("last_attempt", 0).apply();
    }

    @Test public void threatListIsVerifiedStoredAndKeptAgainstDamagedFeeds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SamThreatIndex index = new SamThreatIndex(app);
        // A list 40 hours old still matches but is flagged stale; the first check makes two
        // requests, and the next check answers from what was stored without new requests.
        feed.threats(hosts("phish.example"), Instant.now().minus(Duration.ofHours(40)));
        SamThreatIndex.Result first = index.check("phish.example", "https://phish.example/");
        assertTrue(first.matched && first.available && first.stale);
        assertEquals(1001, first.entries);
        assertEquals(2, feed.requested.size());
        assertTrue(index.check("host-1.example", "https://host-1.example/").matched);
        assertEquals(2, feed.requested.size());
        feed.threats(hosts("other.example"), Instant.now());
        byte[] good = feed.files.get(FeedStandIn.INDEX);
        // A truncated index and then one with a single flipped bit are each refused, and the
        // earlier stored list keeps answering, so phish.example still matches.
        feed.files.put(FeedStandIn.INDEX, Arrays.copyOf(good, good.length - 16));
        backoffRunsOut(app);
        assertTrue(index.check("phish.example", "https://phish.example/").matched);
        byte[] flipped = good.clone();
        flipped[0] ^= 1;
        feed.files.put(FeedStandIn.INDEX, flipped);
        backoffRunsOut(app);
        assertTrue(index.check("phish.example", "https://phish.example/").matched);
        feed.files.put(FeedStandIn.INDEX, good);
        backoffRunsOut(app);
        // With the intact file served again the new list replaces the old one, so other.example
        // matches and is not stale; the index was requested four times, once at first and once on
        // each of the three retries.
        SamThreatIndex.Result fresh = index.check("other.example", "https://other.example/");
        assertTrue(fresh.matched && !fresh.stale);
        assertEquals(4, Collections.frequency(feed.requested, FeedStandIn.INDEX));
    }
}
