/*
 * A callback that builds Audio294452's track-info display from TrackMetadata read for one
 * AudioItem. It removes dialog 3 and calls clearTrackInfoTask. Then it copies the item's title and
 * description and the metadata's artist, album and year into the fields, resets the scroll, sets
 * showingTrackInfo, updates the wake lock and shows dialog 2.
 */
package com.elsadex.suarakutilangpikat2018.offline;

final class Audio294452TrackInfoReadyListener implements TrackMetadataCallback
{

    Audio294452TrackInfoReadyListener(Audio294452 audio294452, AudioItem item)
    {
        super();

        this.audio294452 = audio294452;
        this.item        = item;
    }


    @Override
    public final void onMetadataRead(TrackMetadata trackInfo)
    {
        audio294452.removeDialog(3);

        audio294452.clearTrackInfoTask();


        audio294452.trackInfoTitle = item.title;

        // When no metadata was read the dialog still appears, with artist, album and year left
        // blank.
        if (trackInfo != null)
        {
            audio294452.trackInfoArtist = trackInfo.artist;
            audio294452.trackInfoAlbum  = trackInfo.album;
            audio294452.trackInfoYear   = trackInfo.year;
        }

        else
        {
            audio294452.trackInfoArtist = "";
            audio294452.trackInfoAlbum  = "";
            audio294452.trackInfoYear   = "";
        }

        audio294452.trackInfoShoutcast   = "";
        audio294452.trackInfoDescription = item.description;


        // Every field is assigned before resetTrackInfoScroll runs.
        audio294452.resetTrackInfoScroll();


        audio294452.showingTrackInfo = true;


        // The wake lock update comes after showingTrackInfo is set, while
        // Audio294452BasicTrackInfoTask does it before filling the fields.
        audio294452.updateWakeLock();


        audio294452.showDialog(2);
    }


    private final Audio294452 audio294452;

    private final AudioItem item;

}
