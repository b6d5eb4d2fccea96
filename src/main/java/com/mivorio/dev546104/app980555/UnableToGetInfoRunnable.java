package com.mivorio.dev546104.app980555;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, with the screen as the Context.
 */
final class UnableToGetInfoRunnable implements Runnable {

    final Audio539260 activity;

    UnableToGetInfoRunnable(Audio539260 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
