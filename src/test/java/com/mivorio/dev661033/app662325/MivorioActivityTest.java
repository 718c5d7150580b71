/*
 * Opens every web page screen through HtmlScreensTest's helpers and checks what each gets from its
 * base class: a title read from a per-screen string, the up arrow in the action bar, and up
 * leading back to the launcher. Pressing up must start LauncherActivity with CLEAR_TOP and finish
 * the screen.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** What the base class gives every screen, seen on the screens that extend it. */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    @Test
    public void eachScreenShowsItsTitleAndUpReturnsToTheLauncher() throws Exception {
        for (String name : HtmlScreensTest.htmlScreens()) {
            AppCompatActivity activity = (AppCompatActivity) HtmlScreensTest.openFromLauncher(name).get();
            // The title resource is named after the screen, e.g. "Html59932_activity_title".
            String title = activity.getString(activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName()));
            assertEquals(name, title, activity.getTitle().toString());
            ActionBar actionBar = activity.getSupportActionBar();
            // DISPLAY_HOME_AS_UP is one bit of the display options, so it is tested by masking.
            assertTrue(name, (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

            // A RoboMenuItem with android.R.id.home stands in for a tap on the up arrow; true
            // means the screen handled it.
            assertTrue(name, activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(name, LauncherActivity.class.getName(), up.getComponent().getClassName());
            // CLEAR_TOP brings an existing launcher in the task to the front and closes the
            // activities above it.
            assertTrue(name, (up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(name, activity.isFinishing());
        }
    }
}
