/*
 * Fills the activity's info fields from the item alone, with artist, album, year and comment left
 * empty, then shows dialog 2 after removing dialog 3 and the old info dialog and cancelling the
 * pending info timeout.
 */
package com.solreren.nu1.barakataala;

final class ShowInfoWithoutMetadata implements Runnable
{

    final Audio616316 outer;
    final AudioItem item;

    ShowInfoWithoutMetadata(final Audio616316 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override 
	public final void run()
    {
        outer.removeDialog(3);
        Audio616316.cancelInfoTimeout(outer);
        Audio616316.removeInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio616316.buildInfoText(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }
}
