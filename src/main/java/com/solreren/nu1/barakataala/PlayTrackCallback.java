/*
 * Forwards a track lookup result to Audio616316.playTrack along with the activity and item given
 * at construction; for error codes -3 and -1 it stores the message in trackErrorMessage, and it
 * ignores all other codes.
 */
package com.solreren.nu1.barakataala;

final class PlayTrackCallback implements TrackLookup.TrackCallback
{

    final Audio616316 outer;
    final AudioItem item;

    PlayTrackCallback(final Audio616316 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void onTrackResult(final TrackResult track_result)
    {
    	Audio616316.playTrack(outer, item, track_result);
    }

    @Override
	public final void onError(final String error_msg, final int error_code)
    {
        switch (error_code)
        {

            case -3:
            case -1:
            {
                outer.trackErrorMessage = error_msg;
            }
            break;

        }

    }
}
