package com.elsadex.suarakutilangpikat2018.offline;

import android.os.AsyncTask;

public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
