/*
 * A callback that turns TrackMetadata read for one AudioItem into Audio294450's track-info
 * display. It closes dialog 3 and calls clearTrackInfoTask. It then fills the fields from the item
 * and the metadata, resets the scroll, marks the info as showing, updates the wake lock and shows
 * dialog 2.
 */
package com.elsadex.suarakutilangpikat2018.offline;

final class Audio294450TrackInfoReadyListener implements TrackMetadataCallback
{

    Audio294450TrackInfoReadyListener(Audio294450 audio294450, AudioItem item)
    {
        super();

        this.audio294450 = audio294450;
        this.item        = item;
    }


    @Override
    public final void onMetadataRead(TrackMetadata trackInfo)
    {
        audio294450.removeDialog(3);

        audio294450.clearTrackInfoTask();


        audio294450.trackInfoTitle = item.title;

        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null)
        {
            audio294450.trackInfoArtist = trackInfo.artist;
            audio294450.trackInfoAlbum  = trackInfo.album;
            audio294450.trackInfoYear   = trackInfo.year;
        }

        else
        {
            audio294450.trackInfoArtist = "";
            audio294450.trackInfoAlbum  = "";
            audio294450.trackInfoYear   = "";
        }

        audio294450.trackInfoShoutcast   = "";
        audio294450.trackInfoDescription = item.description;


        // Fields are all set before resetTrackInfoScroll is called.
        audio294450.resetTrackInfoScroll();


        audio294450.showingTrackInfo = true;


        // Here the wake lock is updated after showingTrackInfo becomes true, whereas
        // Audio294450BasicTrackInfoTask updates it before filling the fields.
        audio294450.updateWakeLock();


        audio294450.showDialog(2);
    }


    private final Audio294450 audio294450;

    private final AudioItem item;

}
