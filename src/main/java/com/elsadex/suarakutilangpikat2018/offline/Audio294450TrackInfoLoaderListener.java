/*
 * A TrackInfoLoader listener bound to one AudioItem: shoutcast info is passed with that item to
 * Audio294450.showShoutcastInfo, and some error messages are kept in lastErrorHtml.
 */
package com.elsadex.suarakutilangpikat2018.offline;

final class Audio294450TrackInfoLoaderListener
    implements
        TrackInfoLoader.Listener
{

    Audio294450TrackInfoLoaderListener(Audio294450 audio294450, AudioItem item)
    {
        super();

        this.audio294450 = audio294450;
        this.item        = item;
    }


    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        audio294450.showShoutcastInfo(item, shoutcastInfo);
    }


    @Override
    public final void onError(String htmlFormattedErrorMessage, int errorCode)
    {
        // Only codes -3 and -1 store the HTML message; any other code is dropped and lastErrorHtml
        // keeps its earlier value.
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                audio294450.lastErrorHtml = htmlFormattedErrorMessage;

                break;
            }

        }
    }


    private final Audio294450 audio294450;

    private final AudioItem item;

}
