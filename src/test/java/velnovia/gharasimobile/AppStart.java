package velnovia.gharasimobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velnovia.gharasimobile.server.AppServer;

/**
 * The README's start command: runs the launcher under Robolectric against the server stand-in and
 * prints what each screen it opens shows. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        Screens.grantPermissions();
        Activity screen = Robolectric.buildActivity(Main3Activity.class).setup().get();
        // The condition is always true, so this only lets queued work run before printing.
        Screens.idleUntil(() -> true);
        print(screen);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The walk follows at most five started screens. It stops at a screen that starts nothing,
        // or at an intent with no component, which cannot be built here.
        for (int i = 0; i < 5 && next != null && next.getComponent() != null; i++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            // The pause gives the new screen's requests time to answer before the looper is idled.
            Thread.sleep(500);
            Screens.idleUntil(() -> true);
            print(screen);
            next = shadowOf(screen).getNextStartedActivity();
        }
        server.stop();
    }

    private static void print(Activity screen) {
        System.out.println("=== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : ""));
        System.out.print(Screens.visibleTexts(screen));
    }
}
