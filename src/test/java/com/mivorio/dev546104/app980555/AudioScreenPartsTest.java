/*
 * Tests the small pieces the audio screens are built from, each on its own with no screen around
 * it. They cover the time formatter, the blink timer's ticking on the main looper, the request
 * code counter, theme attribute lookups, and the playlist adapter bound inside a RecyclerView.
 * Robolectric runs them, and its paused main looper is advanced by hand, so every tick and layout
 * pass happens only when a test idles the looper.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenPartsTest {

    @Test
    public void timeFormatPadsSecondsAndShowsHoursFromAnHourOn() {
        // Milliseconds are cut off rather than rounded, so 999 ms still shows as zero seconds.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        // 3599000 ms is 3599 s, the last value shown without an hour field.
        assertEquals("59:59", TimeFormat.format(3599000));
        // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, so hours appear and the minutes are
        // padded to two digits.
        assertEquals("1:02:05", TimeFormat.format(3725000));
    }

    @Test
    public void blinkTimerTicksUntilStoppedAndStartsOnce() {
        // A one-element array lets the anonymous Runnable change the count, since a captured local
        // must be effectively final.
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        // A second start while the timer is running must not schedule a second chain of ticks, or
        // the count below would be 6.
        timer.start();
        // Advancing the clock by three intervals gives exactly three ticks, so the first tick
        // comes one interval after start, not at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS * 3));
        assertEquals(3, ticks[0]);
        timer.stop();
        // After stop, another three intervals pass with no tick, so stop removes the pending
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS * 3));
        assertEquals(3, ticks[0]);
    }

    @Test
    public void requestCodesNeverRepeat() {
        int first = RequestCodes.next();
        // Only consecutive calls are checked: each next() is one more than the last.
        assertEquals(first + 1, RequestCodes.next());
    }

    @Test
    public void toolbarThemeGivesTheControlsTwoColoursAndItsAbsenceNone() {
        Context context = RuntimeEnvironment.getApplication();
        // The attribute lookups below resolve against the context's theme, so the app theme must
        // be set first.
        context.setTheme(R.style.AppTheme);
        int toolbarTheme = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        Context themed = ThemeUtils.getThemedContext(context, toolbarTheme);
        int normal = ThemeUtils.getPrimaryTextColor(themed);
        // The dark action bar overlay gives opaque white as the primary text colour.
        assertEquals(0xFFFFFFFF, normal);
        assertNotEquals(normal, ThemeUtils.getSecondaryTextColor(themed, normal));
        assertNotEquals(0, ThemeUtils.getAttrColor(context, R.attr.colorPrimary));
        // A fresh theme with only the platform's base style lacks toolbar_theme, and the lookup
        // then returns 0 rather than failing.
        Resources.Theme plain = context.getResources().newTheme();
        plain.applyStyle(android.R.style.Theme, true);
        assertEquals(0, ThemeUtils.getAttrResourceId(new ContextThemeWrapper(context, plain), R.attr.toolbar_theme));
    }

    @Test
    public void adapterBindsRowsMarksTheCurrentTrackAndReportsTapsAndContextMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        PlaylistAdapter.ItemClickListener clicks = new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        };
        PlaylistAdapter.ContextMenuListener menus = new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        };
        // The four arrays are parallel, one entry per track, so index 1 gives the track titled B
        // with the description "second".
        Playlist playlist = new Playlist.PlaylistBuilder("a/list", "Owner").addTracks(
                new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"ASSET", "ASSET"}).build();
        // Marking index 1 current is what should leave only the second row activated.
        playlist.setCurrentIndex(1);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks, menus, playlist,
                R.layout.audio_list_row_audio539264);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Idling the looper runs the layout pass that creates and binds the two row views.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0), second = recycler.getChildAt(1);
        assertEquals("A", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
        assertEquals("second", ((TextView) second.findViewById(R.id.description_text)).getText().toString());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());

        second.performClick();
        first.performLongClick();
        // The click on row 1 is reported before the long press on row 0, in the order they were
        // made.
        assertEquals("[click 1, menu 0]", calls.toString());

        assertEquals("B", adapter.getItem(1).title);
        // With no playlist the adapter is empty, and getItem gives null instead of throwing.
        adapter.setPlaylist(null);
        assertNull(adapter.getItem(0));
        assertEquals(0, adapter.getItemCount());
    }
}
