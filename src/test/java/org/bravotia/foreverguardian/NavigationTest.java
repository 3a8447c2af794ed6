/*
 * Robolectric tests of how MainActivity moves between pages: the address field, links inside
 * pages, back and forward controls, tabs, pages asking for new windows, the link panel beside a
 * chat tab, and the sidebar. Each test starts a fresh activity through UserActions and checks
 * which URL the current WebView loaded. link() returns whether a page's link was intercepted
 * instead of being left to the WebView, and home is the bundled cockpit page that every new tab
 * shows.
 */
package org.bravotia.foreverguardian;

import static org.bravotia.foreverguardian.UserActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    final String home = "file:///android_asset/cockpit.html";

    @Test public void addressFieldOpensHttpsSearchesAndAsksBeforePlainHttp() {
        MainActivity activity = start();
        type(activity, "example.org");
        // A bare host opens over HTTPS; text with a space becomes a search with the space encoded
        // as %20; blank text changes nothing.
        assertEquals("https://example.org", loaded(activity.page));
        type(activity, "forever guardian");
        assertEquals("https://www.google.com/search?q=forever%20guardian", loaded(activity.page));
        type(activity, "   ");
        assertEquals("https://www.google.com/search?q=forever%20guardian", loaded(activity.page));
        type(activity, "http://plain.example/");
        // A plain-HTTP address waits on a confirmation, and the earlier page stays loaded until
        // the positive button is pressed.
        assertEquals("Unencrypted connection", shadowOf(dialog()).getTitle());
        assertEquals("https://www.google.com/search?q=forever%20guardian", loaded(activity.page));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://plain.example/", loaded(activity.page));
    }

    @Test public void pageLinksRefuseOtherSchemesAndAskBeforePlainHttp() {
        MainActivity activity = start();
        // Intent and file links are intercepted, except the bundled asset file, which is left to
        // load; HTTPS links load in place, and plain HTTP is intercepted to ask first.
        assertTrue(link(activity.page, "intent://scan/#Intent;scheme=zxing;end", true));
        assertTrue(link(activity.page, "file:///sdcard/secret.txt", true));
        assertFalse(link(activity.page, "file:///android_asset/automation.html", true));
        assertFalse(link(activity.page, "https://example.org/next", true));
        assertTrue(link(activity.page, "http://plain.example/", true));
        assertEquals("Unencrypted connection", shadowOf(dialog()).getTitle());
    }

    @Test public void bottomBarAndBackKeyMoveThroughTheTab() {
        MainActivity activity = start();
        // Going back with nothing behind leaves the cockpit loaded.
        tap(activity, "‹");
        assertEquals(home, loaded(activity.page));
        type(activity, "example.org");
        finish(activity.page);
        type(activity, "example.net");
        finish(activity.page);
        tap(activity, "‹");
        assertEquals("https://example.org", activity.page.getUrl());
        tap(activity, "›");
        assertEquals("https://example.net", activity.page.getUrl());
        tap(activity, "⟳");
        assertEquals(1, shadowOf(activity.page).getReloadInvocations());
        // The system back key goes back within the tab instead of closing the activity while there
        // is a page to return to.
        activity.onBackPressed();
        assertEquals("https://example.org", activity.page.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test public void tabsOpenSwitchCloseAndMoveToTheSidebar() {
        MainActivity activity = start();
        WebView first = activity.page;
        tap(activity, "＋");
        menu(activity, 2);
        // The plus button and menu item 2 each open a tab, and the new tab becomes current and
        // shows the cockpit.
        assertEquals(3, activity.openPages.size());
        assertEquals(home, loaded(activity.page));
        activity.tabStrip.getChildAt(0).performClick();
        assertSame(first, activity.page);
        WebView middle = activity.openPages.get(1);
        menu(activity, 1);
        // Menu item 1 lists tabs: choosing row 1 switches to it, and the neutral button closes the
        // current tab, destroying its WebView and making the tab now at index 1 current.
        choose(1);
        assertSame(middle, activity.page);
        menu(activity, 1);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertSame(activity.openPages.get(1), activity.page);
        assertFalse(activity.openPages.contains(middle));
        assertTrue(shadowOf(middle).wasDestroyCalled());
        sidebar(activity, "× Close current tab");
        sidebar(activity, "× Close current tab");
        // Closing down to one tab leaves that last tab on the cockpit.
        assertEquals(1, activity.openPages.size());
        assertEquals(home, loaded(activity.page));
        sidebar(activity, "⇄ Tabs: top bar / sidebar");
        assertEquals(View.GONE, activity.tabScroller.getVisibility());
        // The layout choice is kept, so a newly started activity also hides the top tab strip.
        assertEquals(View.GONE, start().tabScroller.getVisibility());
        sidebar(activity, "⇄ Tabs: top bar / sidebar");
        assertEquals(View.VISIBLE, activity.tabScroller.getVisibility());
    }

    @Test public void pagesOpenWindowsOnlyForAUserGesture() {
        MainActivity activity = start();
        WebView parent = activity.page;
        Message scripted = Message.obtain(new Handler(Looper.getMainLooper()));
        // A window request without a user gesture is refused and adds no tab; with a gesture a new
        // tab is created and handed back through the WebViewTransport.
        assertFalse(shadowOf(parent).getWebChromeClient().onCreateWindow(parent, false, false, scripted));
        assertEquals(1, activity.openPages.size());
        Message tapped = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = parent.new WebViewTransport();
        tapped.obj = transport;
        assertTrue(shadowOf(parent).getWebChromeClient().onCreateWindow(parent, false, true, tapped));
        assertEquals(2, activity.openPages.size());
        assertSame(activity.page, transport.getWebView());
    }

    @Test public void linkPanelKeepsTheChatTabAndTogglesBetweenThem() {
        MainActivity activity = start();
        tap(activity, "—");
        // The panel button needs a chat tab open; before that it only shows a toast.
        assertEquals("Open a ChatGPT tab first. Use tabs to switch pages.", ShadowToast.getTextOfLatestToast());
        type(activity, "chatgpt.com");
        WebView chat = activity.page;
        // Links within the chat site stay in the chat tab, while a link to another site opens in a
        // separate tab and the chat page stays where it was; the button then toggles between the
        // two.
        assertFalse(link(chat, "https://chatgpt.com/c/2", true));
        assertTrue(link(chat, "https://docs.example.org/answer", true));
        idle();
        WebView linked = activity.page;
        assertNotSame(chat, linked);
        assertEquals("https://docs.example.org/answer", loaded(linked));
        assertEquals("https://chatgpt.com", chat.getUrl());
        tap(activity, "—");
        assertSame(chat, activity.page);
        tap(activity, "—");
        assertSame(linked, activity.page);
    }

    @Test public void sidebarListsTabsAndOpensTheDestinations() {
        MainActivity activity = start();
        tap(activity, "☰");
        View sidebar = dialog().getWindow().getDecorView();
        // The sidebar heads its tab list with the tab count and marks the current tab with a dot
        // and its number.
        assertNotNull(find(sidebar, "YOUR TABS • 1"));
        assertNotNull(find(sidebar, "● 1. " + home));
        find(sidebar, "🛍 Store").performClick();
        idle();
        assertEquals("https://app.brightloom.example/", loaded(activity.page));
        sidebar(activity, "♾ Workers");
        finish(activity.page);
        // Once the workers page finishes, the address field shows the name Forever Workers instead
        // of a URL.
        assertEquals("Forever Workers", activity.address.getText().toString());
        sidebar(activity, "⟳ Reload");
        assertEquals(1, shadowOf(activity.page).getReloadInvocations());
    }
}
