/*
 * Robolectric tests of how MainActivity starts: the window and cockpit page it builds, links
 * handed to it by other apps at launch and later, and the script run on the chat page. The second
 * test uses an ActivityController so intents can be delivered both at setup and to the running
 * instance.
 */
package org.bravotia.foreverguardian;

import static org.bravotia.foreverguardian.UserActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startBuildsTheWindowOnTheCockpit() throws Exception {
        MainActivity activity = start();
        assertEquals(1, activity.openPages.size());
        // One tab exists at start, the banner text is in the view tree, and the cockpit asset is
        // what loads.
        assertNotNull(find(activity.getWindow().getDecorView(), "PROTECTED BY SAM  •  LOCAL GUARDIAN"));
        assertEquals("file:///android_asset/cockpit.html", loaded(activity.page));
        try (InputStream cockpit = activity.getAssets().open("cockpit.html")) {
            assertTrue(new String(cockpit.readAllBytes(), StandardCharsets.UTF_8).contains("Forever Guardian Cockpit"));
        }
        finish(activity.page);
        // Once the cockpit finishes loading, the address field shows a name rather than the file
        // URL.
        assertEquals("Forever Cockpit", activity.address.getText().toString());
    }

    @Test public void linksFromOtherAppsOpenAtLaunchAndWhileRunning() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/shared"))).setup();
        // A view intent with an HTTPS link loads it at launch, and a later one through newIntent
        // replaces the page; a mailto link is ignored, leaving the page unchanged.
        assertEquals("https://example.org/shared", loaded(controller.get().page));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.net/later")));
        assertEquals("https://example.net/later", loaded(controller.get().page));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone@example.org")));
        assertEquals("https://example.net/later", loaded(controller.get().page));
    }

    @Test public void chatPagesGetTheBundledWorkersScript() throws Exception {
        MainActivity activity = start();
        sidebar(activity, "♾ Forever Command Center • built in");
        assertEquals("https://chatgpt.com/", loaded(activity.page));
        finish(activity.page);
        String bundle;
        try (InputStream in = activity.getAssets().open("forever-workers-command-center.js")) {
            bundle = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The whole bundled asset is evaluated as one script once the chat page finishes;
        // comparing against the full file shows nothing was added or cut.
        assertEquals(bundle, shadowOf(activity.page).getLastEvaluatedJavascript());
    }
}
