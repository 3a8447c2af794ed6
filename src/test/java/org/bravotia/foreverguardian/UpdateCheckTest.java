/*
 * Tests the app's update check against a local HTTPS release feed, with each test publishing a
 * version and download address through FeedStandIn. The tests drive MainActivity from both the
 * menu entry and the delayed check that starts with the activity, then read the latest alert
 * dialog and any activity it starts.
 */
package org.bravotia.foreverguardian;

import static org.bravotia.foreverguardian.UserActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FeedStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    FeedStandIn feed;

    /**
     * Each test gets a fresh server with no release published.
     */
    @Before public void serve() throws Exception {
        feed = new FeedStandIn();
    }

    @After public void stop() {
        // Stopping the server frees port 443 so the next test's server can bind it again.
        feed.close();
    }

    /**
     * Compares dialogs by identity because an earlier dialog stays the latest until the check,
     * running off the main thread, shows a new one.
     */
    String check(MainActivity activity) throws Exception {
        AlertDialog before = dialog();
        menu(activity, 6);
        await(() -> dialog() != before);
        return message();
    }

    @Test public void menuCheckOffersANewerReleaseAndOpensIt() throws Exception {
        feed.release("0.5.0", "https://app.brightloom.example/apps/forever-guardian-0.5.0.apk");
        MainActivity activity = start();
        assertTrue(check(activity).startsWith("Update available: 0.5.0."));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://app.brightloom.example/apps/forever-guardian-0.5.0.apk", open.getDataString());
    }

    @Test public void menuCheckSaysCurrentOrRefusesAForeignDownload() throws Exception {
        feed.release("0.4.9-link-panel", "https://app.brightloom.example/apps/forever-guardian.apk");
        assertEquals("Current version: 0.4.9-link-panel", check(start()));
        feed.release("0.6.0", "https://downloads.example.org/forever-guardian.apk");
        // The announced download is on a different host than the feed, so the check refuses it.
        assertEquals("Cannot verify update: Release feed not verified", check(start()));
    }

    @Test public void startupCheckSpeaksOnlyOfAnUpdate() throws Exception {
        feed.release("0.4.9", "https://app.brightloom.example/apps/forever-guardian.apk");
        start();
        // After 6900 ms nothing is requested, and 100 ms more (7000 ms in all) brings exactly one
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertTrue(feed.requested.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> feed.requested.size() == 1);
        // The sleep lets the worker finish, and idling runs its result on the main thread.
        Thread.sleep(500);
        idle();
        assertNull(dialog());
        feed.release("1.0", "https://app.brightloom.example/apps/forever-guardian-1.0.apk");
        // Destroying the activity before its delay ends means no request is made, so the count
        // stays at one.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Thread.sleep(500);
        idle();
        assertEquals(1, feed.requested.size());
        assertNull(dialog());
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        await(() -> dialog() != null);
        assertTrue(message().startsWith("Update available: 1.0."));
    }
}
