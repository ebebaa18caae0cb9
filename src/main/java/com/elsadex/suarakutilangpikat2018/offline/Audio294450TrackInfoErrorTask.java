/*
 * A Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * passing Audio294450 as the Context.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.widget.Toast;

final class Audio294450TrackInfoErrorTask
    implements
        Runnable
{

    Audio294450TrackInfoErrorTask(Audio294450 audio294450)
    {
        super();

        this.audio294450 = audio294450;
    }


    @Override
    public final void run()
    {
        audio294450.removeDialog(3);


        Toast.makeText(
            audio294450,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }


    private final Audio294450 audio294450;

}
