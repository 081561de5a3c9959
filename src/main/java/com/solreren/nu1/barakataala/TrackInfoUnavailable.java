/*
 * Removes dialog 3 from the activity and shows a long toast from the unable_to_get_track_info
 * string.
 */
package com.solreren.nu1.barakataala;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable
{

    final Audio616316 outer;

    TrackInfoUnavailable(final Audio616316 outer)
    {
        this.outer = outer;
    }

    @Override
	public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
