/*
 * Starts the launcher with no saved session against a fresh AppServer and checks that it hands
 * over to LoginActivity and finishes itself. It then builds the login screen from that same intent
 * to confirm both credential fields are visible.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velnovia.gharasimobile.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private AppServer server;

    @Before
    public void setUp() {
        server = AppServer.start();
        Screens.grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherWithoutSessionOpensLoginWithItsFields() {
        Main3Activity launcher = Robolectric.buildActivity(Main3Activity.class).setup().get();

        // The first started intent is taken, so the launcher must start nothing before the login
        // screen.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.clientlogin).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.clientpass).getVisibility());
    }
}
