/*
 * Checks that the launcher lists all 84 screens by their titles and that tapping a row starts the
 * screen whose class name sits at that row's index in the class array.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsEveryScreenByTitleAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The content view's first child is taken to be the list.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(84, classes.length);
        assertEquals(84, list.getAdapter().getCount());
        // The adapter holds titles, not class names: "Audio 193044" first, "Web page 60005" last.
        assertEquals("Audio 193044", list.getAdapter().getItem(0));
        assertEquals("Web page 60005", list.getAdapter().getItem(83));

        list.performItemClick(null, 66, 66);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Row 66 starts Html59932; the full class name is the package name followed by that array
        // entry.
        assertEquals(launcher.getPackageName() + ".Html59932", started.getComponent().getClassName());
    }
}
