package com.solreren.nu1.barakataala;

final class Audio616316$18 implements Runnable
{

    final Audio616316 outer;
    final AudioItem item;

    Audio616316$18(final Audio616316 outer, final AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same outcome as the metadata callback, but without metadata: only the title and location are
     * filled in.
     */
    @Override 
	public final void run()
    {
        outer.removeDialog(3);
        Audio616316.access$5300(outer);
        Audio616316.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio616316.access$5100(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }
}
