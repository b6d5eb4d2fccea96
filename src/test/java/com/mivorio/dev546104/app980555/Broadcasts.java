/*
 * Records local broadcasts of the given actions so tests can assert on their order and extras. The
 * receiver registers itself with LocalBroadcastManager at construction. actions() and await() both
 * idle the main looper first, which delivers broadcasts that are still queued.
 */
package com.mivorio.dev546104.app980555;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list lets the loops below iterate safely while a broadcast is added, and
     * lets tests clear it between steps.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Intents that carry CATEGORY_DEFAULT match only if the filter lists it as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, in order. */
    String actions() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder builder = new StringBuilder();
        for (Intent intent : received) {
            String action = intent.getAction();
            // Keeps what follows the last dot, so an action ending in broadcast.STATE_CHANGED
            // reads as STATE_CHANGED, and joins the names with single spaces.
            builder.append(builder.length() == 0 ? "" : " ").append(action.substring(action.lastIndexOf('.') + 1));
        }
        return builder.toString();
    }

    /** Waits up to ten seconds for a broadcast of the action and returns the first one. */
    Intent await(String action) {
        // Work on other threads, such as a download, can post later, so this polls every 10 ms and
        // fails after ten seconds with the actions seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) return intent;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + action + " in " + actions());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
