/*
 * A Runnable that shows Audio294450's track-info dialog for an AudioItem using only the item's own
 * title and description. It closes dialog 3, calls clearTrackInfoTask and updates the wake lock
 * before filling the fields and showing dialog 2.
 */
package com.elsadex.suarakutilangpikat2018.offline;

final class Audio294450BasicTrackInfoTask
    implements
        Runnable
{

    Audio294450BasicTrackInfoTask(Audio294450 audio294450, AudioItem item)
    {
        super();

        this.audio294450 = audio294450;
        this.item        = item;
    }


    @Override
    public final void run()
    {
        audio294450.removeDialog(3);

        audio294450.clearTrackInfoTask();


        audio294450.updateWakeLock();


        audio294450.trackInfoTitle = item.title;

        // Blanking these overwrites any values left in the shared fields by a track shown earlier.
        audio294450.trackInfoArtist = "";
        audio294450.trackInfoAlbum  = "";
        audio294450.trackInfoYear   = "";

        audio294450.trackInfoShoutcast   = "";
        audio294450.trackInfoDescription = item.description;


        audio294450.resetTrackInfoScroll();


        audio294450.showingTrackInfo = true;


        audio294450.showDialog(2);
    }


    private final Audio294450 audio294450;

    private final AudioItem item;

}
