/*
 * A Runnable that fills Audio294452's track-info fields from an AudioItem alone, with no metadata,
 * then shows dialog 2. It first closes dialog 3, calls clearTrackInfoTask and updates the wake
 * lock.
 */
package com.elsadex.suarakutilangpikat2018.offline;

final class Audio294452BasicTrackInfoTask
        implements
        Runnable
{

    Audio294452BasicTrackInfoTask(Audio294452 audio294452, AudioItem item)
    {
        super();

        this.audio294452 = audio294452;
        this.item        = item;
    }


    @Override
    public final void run()
    {
        audio294452.removeDialog(3);

        audio294452.clearTrackInfoTask();


        audio294452.updateWakeLock();


        audio294452.trackInfoTitle = item.title;

        // Assigning empty strings clears values a previously shown track may have left in these
        // shared fields.
        audio294452.trackInfoArtist = "";
        audio294452.trackInfoAlbum  = "";
        audio294452.trackInfoYear   = "";

        audio294452.trackInfoShoutcast   = "";
        audio294452.trackInfoDescription = item.description;


        audio294452.resetTrackInfoScroll();


        audio294452.showingTrackInfo = true;


        audio294452.showDialog(2);
    }


    private final Audio294452 audio294452;

    private final AudioItem item;

}
