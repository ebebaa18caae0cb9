/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string, with Audio294452 as the toast's Context.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.widget.Toast;

final class Audio294452TrackInfoErrorTask
        implements
        Runnable
{

    Audio294452TrackInfoErrorTask(Audio294452 audio294452)
    {
        super();

        this.audio294452 = audio294452;
    }


    @Override
    public final void run()
    {
        audio294452.removeDialog(3);


        Toast.makeText(
                audio294452,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }


    private final Audio294452 audio294452;

}
