/*
 * Checks that the launcher entry is HomeActivity, that its list of seven screens starts the
 * matching activity on a click, and that Up from a screen returns to the home screen.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsAtTheHomeWhichListsTheScreensAndOpensTheWebScreen() {
        // The launch intent comes from the manifest's launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView screens = home.findViewById(R.id.screens);
        // Seven entries; the first one's label is the audio screen's title.
        assertEquals(7, screens.getAdapter().getCount());
        assertEquals("Audio 539249", screens.getAdapter().getItem(0));

        // Position 6 is the last entry, the web screen; no view is passed, as only the position is
        // checked.
        screens.performItemClick(null, 6, 6);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Website740376.class.getName(), opened.getComponent().getClassName());
        Website740376 web = Robolectric.buildActivity(Website740376.class, opened).setup().get();
        assertEquals("Website 740376", web.getSupportActionBar().getTitle().toString());

        screens.performItemClick(null, 0, 0);
        assertEquals(Audio539249.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upNavigationReturnsToTheHomeUnderAMaterialThemeOnly() {
        Website740376 web = Robolectric.buildActivity(Website740376.class).setup().get();
        // The Up item is handled, so the click reports true.
        assertTrue(shadowOf(web).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(web).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings back the existing home instead of adding another one to the stack.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(web.isFinishing());

        // For the theme name "holo" the parent is reported as not reachable.
        assertFalse(new MivorioActivity.ActivityHelper().isParentReachable(web, "holo"));
    }
}
