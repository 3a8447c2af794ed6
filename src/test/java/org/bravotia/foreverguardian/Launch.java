package org.bravotia.foreverguardian;

import static org.bravotia.foreverguardian.UserActions.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FeedStandIn;

/**
 * Starts the app under Robolectric, its host here, with the feeds' stand-in serving the release
 * version -Dfeed.version and the hosts listed one a line in the file -Dfeed.hosts; prints the
 * window and any dialog after the silent update check. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        try (FeedStandIn feed = new FeedStandIn()) {
            feed.release(System.getProperty("feed.version", "0.4.9-link-panel"), "https://app.brightloom.example/apps/forever-guardian.apk");
            if (System.getProperty("feed.hosts") != null) feed.threats(Files.readAllLines(Paths.get(System.getProperty("feed.hosts"))), Instant.now());
            MainActivity activity = start();
            finish(activity.page);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            Thread.sleep(2000);
            idle();
            System.out.println("== Forever Guardian ==\n" + text(activity.getWindow().getDecorView()));
            if (dialog() != null) System.out.println("== Dialog ==\n" + shadowOf(dialog()).getTitle() + "\n" + shadowOf(dialog()).getMessage());
        }
    }
}
