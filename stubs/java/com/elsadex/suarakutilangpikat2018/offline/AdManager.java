// Stand-in for the ad service, which is not rebuilt here: it shows no ads and loads nothing.
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the banner ads: the banner space stays hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resumeAds() {
    }
}
