/*
 * A TrackInfoLoader listener tied to one AudioItem: shoutcast info goes with that item to
 * Audio294452.showShoutcastInfo, and certain error messages are saved in lastErrorHtml.
 */
package com.elsadex.suarakutilangpikat2018.offline;

final class Audio294452TrackInfoLoaderListener
        implements
        TrackInfoLoader.Listener
{

    Audio294452TrackInfoLoaderListener(Audio294452 audio294452, AudioItem item)
    {
        super();

        this.audio294452 = audio294452;
        this.item        = item;
    }


    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        audio294452.showShoutcastInfo(item, shoutcastInfo);
    }


    @Override
    public final void onError(String htmlFormattedErrorMessage, int errorCode)
    {
        // Codes -3 and -1 store the HTML message; every other code is ignored and lastErrorHtml is
        // left as it was.
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                audio294452.lastErrorHtml = htmlFormattedErrorMessage;

                break;
            }

        }
    }


    private final Audio294452 audio294452;

    private final AudioItem item;

}
