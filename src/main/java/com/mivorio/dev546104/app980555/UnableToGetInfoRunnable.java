package com.mivorio.dev546104.app980555;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, with this_outer as the Context.
 */
final class UnableToGetInfoRunnable implements Runnable {

    final Audio539260 this_outer;

    UnableToGetInfoRunnable(Audio539260 this_outer) {
        this.this_outer = this_outer;
    }

    @Override
    public final void run() {
        this_outer.removeDialog(3);
        Toast.makeText(this_outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
