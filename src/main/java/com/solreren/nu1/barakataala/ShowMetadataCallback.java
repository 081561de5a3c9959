/*
 * Fills the activity's info fields from the item plus looked-up metadata, then shows dialog 2
 * after removing dialog 3 and cancelling the info timeout. A null TrackInfo leaves artist, album
 * and year empty, as in ShowInfoWithoutMetadata, and the comment is empty in every case.
 */
package com.solreren.nu1.barakataala;

final class ShowMetadataCallback implements MetadataCallback
{

    final Audio616316 outer;
    final AudioItem item;

    ShowMetadataCallback(final Audio616316 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override	
	public final void onMetadata(final TrackInfo track_info)
    {
        outer.removeDialog(3);
        Audio616316.cancelInfoTimeout(outer);
        outer.infoTitle = item.title;
        if (track_info != null)
        {
            outer.infoArtist = track_info.artist;
            outer.infoAlbum = track_info.album;
            outer.infoYear = track_info.year;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio616316.buildInfoText(outer);
        outer.infoDialogRequested = true;
        // Here the old info dialog is removed after the text is built, whereas
        // ShowInfoWithoutMetadata removes it before.
        Audio616316.removeInfoDialog(outer);
        outer.showDialog(2);
    }
}
