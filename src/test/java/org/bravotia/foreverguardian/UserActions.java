package org.bravotia.foreverguardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** What a user, and the web engine that Robolectric's WebView leaves out, does to the activity. */
final class UserActions {
    private UserActions() {
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while worker threads go on; 15 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 750 && !done.getAsBoolean(); wait++) {
            Thread.sleep(20);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The first view under root whose text is the label. */
    static View find(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) root).getChildCount(); child++) {
                View found = find(((ViewGroup) root).getChildAt(child), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** All the text shown under root, a view a line. */
    static String text(View root) {
        StringBuilder shown = new StringBuilder(root instanceof TextView ? ((TextView) root).getText() + "\n" : "");
        if (root instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) root).getChildCount(); child++) shown.append(text(((ViewGroup) root).getChildAt(child)));
        }
        return shown.toString();
    }

    static void tap(MainActivity activity, String label) {
        find(activity.getWindow().getDecorView(), label).performClick();
        idle();
    }

    static void type(MainActivity activity, String text) {
        activity.address.setText(text);
        tap(activity, "GO");
    }

    /** Opens the address and lets the engine finish loading it. */
    static void visit(MainActivity activity, String address) {
        type(activity, address);
        finish(activity.page);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Taps an entry of the sidebar that the ☰ button opens. */
    static void sidebar(MainActivity activity, String entry) {
        tap(activity, "☰");
        find(dialog().getWindow().getDecorView(), entry).performClick();
        idle();
    }

    /** Chooses an entry of the popup menu that "☰ MORE" opens. */
    static void menu(MainActivity activity, int id) {
        tap(activity, "☰ MORE");
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id));
        idle();
    }

    /** The engine has loaded the page that the tab was last sent to and added it to its history. */
    static void finish(WebView tab) {
        shadowOf(tab).pushEntryToHistory(loaded(tab));
        shadowOf(tab).getWebViewClient().onPageFinished(tab, tab.getUrl());
        idle();
    }

    static String loaded(WebView tab) {
        return shadowOf(tab).getLastLoadedUrl();
    }

    /** A navigation inside the page, as the engine asks the app about it. */
    static boolean link(WebView tab, String url, boolean gesture) {
        return shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
