/*
 * Robolectric tests that drive MainActivity through the UserActions helpers and check the
 * browser's saved data and side features: bookmarks, history, downloads, settings, the
 * default-browser role, sharing, per-host traffic controls and version comparison. Each test
 * begins with start() and reads results back from the latest dialog's rows or message, the latest
 * toast, the URL the page loaded, or the activity's JSON entry lists. items() is the shared reader
 * for list dialogs. Some state outlives one activity, since a second start() sees the settings
 * chosen in the first.
 */
package org.bravotia.foreverguardian;

import static org.bravotia.foreverguardian.UserActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserDataTest {
    /**
     * Reads the latest dialog's list rows as strings; String.valueOf turns each CharSequence into
     * a plain String so assertArrayEquals compares text rather than object types.
     */
    static String[] items() {
        return Arrays.stream(shadowOf(dialog()).getItems()).map(String::valueOf).toArray(String[]::new);
    }

    @Test public void bookmarksSaveListOpenAndRemove() {
        MainActivity activity = start();
        // Before any HTTPS page is open, bookmarking is refused with a toast and the start page is
        // not saved.
        sidebar(activity, "★ Bookmark this page");
        assertEquals("Open an HTTPS page to bookmark it", ShadowToast.getTextOfLatestToast());
        visit(activity, "example.org");
        // Menu item 3 bookmarks the current page, the same action as the sidebar entry; using it a
        // second time on the same page reports a duplicate instead of adding a row.
        menu(activity, 3);
        visit(activity, "example.net");
        sidebar(activity, "★ Bookmark this page");
        menu(activity, 3);
        assertEquals("Already bookmarked", ShadowToast.getTextOfLatestToast());
        menu(activity, 4);
        // The list is newest first: example.net was saved last, so it sits at index 0, and
        // choosing index 1 opens example.org.
        assertArrayEquals(new String[]{"https://example.net", "https://example.org"}, items());
        choose(1);
        assertEquals("https://example.org", loaded(activity.page));
        menu(activity, 4);
        // After the neutral button, choosing row 0 removes example.net instead of opening it, so
        // reopening the list shows only example.org.
        press(AlertDialog.BUTTON_NEUTRAL);
        choose(0);
        menu(activity, 4);
        assertArrayEquals(new String[]{"https://example.org"}, items());
    }

    @Test public void historyKeepsHttpsPagesNewestFirstAndClears() {
        MainActivity activity = start();
        // The start page finishes first and is not recorded; only the HTTPS visits reach the
        // history.
        finish(activity.page);
        visit(activity, "example.org");
        visit(activity, "example.net");
        // Revisiting example.org moves it back to the top instead of adding a second row, so the
        // list holds two entries, newest first.
        visit(activity, "example.org");
        menu(activity, 5);
        assertArrayEquals(new String[]{"https://example.org", "https://example.net"}, items());
        choose(1);
        assertEquals("https://example.net", loaded(activity.page));
        sidebar(activity, "↺ History");
        // The neutral button on the history list leads to a confirmation whose positive button
        // clears every entry.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        menu(activity, 5);
        assertEquals("Nothing saved yet.", message());
        visit(activity, "example.com");
        // Menu item 9 opens the settings list; its row 7 is a second way to clear history, also
        // confirmed with the positive button.
        menu(activity, 9);
        choose(7);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, activity.entries("history").length());
    }

    @Test public void historyHoldsTwoHundredEntries() {
        MainActivity activity = start();
        // Adding 205 entries to a list capped at 200 drops the five oldest: page 204 is at index 0
        // and page 5 at index 199, so pages 0 to 4 are gone.
        for (int page = 0; page < 205; page++) activity.addHistory("https://example.org/" + page, "Page " + page);
        assertEquals(200, activity.entries("history").length());
        assertEquals("https://example.org/204", activity.entries("history").optJSONObject(0).optString("url"));
        assertEquals("https://example.org/5", activity.entries("history").optJSONObject(199).optString("url"));
    }

    @Test public void downloadsAreConfirmedQueuedAndListed() {
        MainActivity activity = start();
        menu(activity, 8);
        assertEquals("No downloads started in Forever Guardian yet.", message());
        // A plain-HTTP download is refused with a toast before any confirmation, while the HTTPS
        // one must be confirmed with the positive button before it is queued.
        shadowOf(activity.page).getDownloadListener().onDownloadStart("http://files.example.org/a.zip", "agent", "", "application/zip", 10);
        assertEquals("Only HTTPS downloads are supported", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.page).getDownloadListener().onDownloadStart("https://files.example.org/report.pdf", "agent", "", "application/pdf", 10);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Download queued", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // The id stored in the first downloads entry is the request id DownloadManager was given,
        // which ties the saved list to the queued request.
        assertEquals("https://files.example.org/report.pdf",
                shadowOf(shadowOf(manager).getRequest(activity.entries("downloads").optJSONObject(0).optLong("id"))).getUri().toString());
        sidebar(activity, "⬇ Downloads");
        // Rows read as file name, an em dash, then status; a request that was only just queued
        // reports Pending.
        assertArrayEquals(new String[]{"report.pdf — Pending"}, items());
    }

    @Test public void settingsFlipAreKeptAndApplyToEveryTab() {
        MainActivity activity = start();
        // A second tab is opened before any change so the test can show that settings reach tabs
        // that already exist, not only new ones.
        tap(activity, "＋");
        sidebar(activity, "⚙ Browser settings");
        // The sidebar and menu item 9 show the same settings list; rows 1 and 2 start ON and are
        // each flipped with the positive button.
        choose(1);
        assertEquals("Currently ON. Change setting? Applies to newly opened tabs; current tab is updated where supported.", message());
        press(AlertDialog.BUTTON_POSITIVE);
        menu(activity, 9);
        choose(2);
        press(AlertDialog.BUTTON_POSITIVE);
        menu(activity, 9);
        // Row 3 starts OFF, so confirming it turns it ON; the later activity reading Currently ON
        // shows the choice was stored.
        choose(3);
        assertTrue(message().startsWith("Currently OFF."));
        press(AlertDialog.BUTTON_POSITIVE);
        tap(activity, "＋");
        for (WebView tab : activity.openPages) {
            assertFalse(tab.getSettings().getJavaScriptEnabled());
            assertFalse(tab.getSettings().getDomStorageEnabled());
        }
        // A fresh activity shows that the choices persist beyond the first instance: its page
        // starts with JavaScript off.
        MainActivity later = start();
        assertFalse(later.page.getSettings().getJavaScriptEnabled());
        menu(later, 9);
        choose(3);
        assertTrue(message().startsWith("Currently ON."));
    }

    @Test public void defaultBrowserAsksForTheRoleOrOpensDefaultApps() {
        MainActivity activity = start();
        sidebar(activity, "🌐 Set as default browser");
        // While the browser role is not available, the action falls back to opening the system
        // default-apps settings screen.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Once the role is registered, settings row 0 asks for it with a result-returning request,
        // and the toast reports whether the result was OK or cancelled.
        shadowOf(activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_BROWSER);
        menu(activity, 9);
        choose(0);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ROLE_BROWSER, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Default browser updated", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Default browser unchanged", ShadowToast.getTextOfLatestToast());
    }

    @Test public void shareSendsTheHttpsAddressOnly() {
        MainActivity activity = start();
        menu(activity, 7);
        // On the start page there is no HTTPS address to share, so nothing is launched.
        assertNull(shadowOf(activity).getNextStartedActivity());
        visit(activity, "example.org/page");
        menu(activity, 7);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, and its text is the page's HTTPS address.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://example.org/page", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void samTrafficControlsAllowBlacklistAndRemove() {
        MainActivity activity = start();
        // Before any HTTPS page is open, the button still shows the controls dialog, under a title
        // with no host.
        activity.samTraffic.performClick();
        assertEquals("SAM traffic controls", shadowOf(dialog()).getTitle());
        visit(activity, "example.org");
        activity.samTraffic.performClick();
        choose(0);
        choose(4);
        activity.samTraffic.performClick();
        choose(5);
        assertTrue(message().startsWith("Allowed"));
        tap(activity, "＋");
        visit(activity, "example.org/two");
        activity.samTraffic.performClick();
        // Row 1 on the host's controls blocks it: the open tab turns to about:blank, and typing
        // another address on the same host stays blocked while the host's dialog is shown.
        choose(1);
        assertEquals("about:blank", loaded(activity.page));
        type(activity, "example.org/again");
        assertEquals("about:blank", loaded(activity.page));
        assertEquals("🛡 SAM — Data in/out: example.org", shadowOf(dialog()).getTitle());
        visit(activity, "example.net");
        // A link to the blocked host is intercepted even when the host is written in different
        // letter case.
        assertTrue(link(activity.page, "https://EXAMPLE.org/", true));
        assertEquals("🛡 SAM — Data in/out: example.org", shadowOf(dialog()).getTitle());
        // A page on the blocked host that finishes loading afterwards is still caught and replaced
        // with about:blank.
        shadowOf(activity.page).getWebViewClient().onPageFinished(activity.page, "https://example.org/late");
        assertEquals("about:blank", loaded(activity.page));
        // Row 2 of the dialog shown for the blocked host lets it through again, so the same
        // address now loads.
        choose(2);
        type(activity, "example.org/again");
        assertEquals("https://example.org/again", loaded(activity.page));
        activity.samTraffic.performClick();
        // Row 3, once confirmed, stops a different host from loading and keeps the current page;
        // row 4 lifts that, so example.com then loads.
        choose(3);
        press(AlertDialog.BUTTON_POSITIVE);
        type(activity, "example.com");
        assertEquals("https://example.org/again", loaded(activity.page));
        activity.samTraffic.performClick();
        choose(4);
        type(activity, "example.com");
        assertEquals("https://example.com", loaded(activity.page));
    }

    @Test public void versionsCompareByTheirLeadingNumbers() {
        MainActivity activity = start();
        // Only the leading numbers count: 10 beats 9 in the third part and the text after the dash
        // is ignored; 1.2 and 1.2.0 are equal, and a version that does not start with a number
        // throws.
        assertTrue(activity.compareVersions("0.4.10-beta", "0.4.9-link-panel") > 0);
        assertTrue(activity.compareVersions("0.4.8", "0.4.9-link-panel") < 0);
        assertEquals(0, activity.compareVersions("1.2", "1.2.0"));
        assertThrows(NumberFormatException.class, () -> activity.compareVersions("beta-2", "0.4.9"));
    }
}
