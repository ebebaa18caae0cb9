/*
 * Resolves the application's label: themeIndexFor returns the label's resource id, and labelFor
 * turns that id back into text.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.content.Context;

/**
 * The app's label, used where a share text has nothing better to name.
 */
public final class ResourceLabels {

    private ResourceLabels() {
    }

    /**
     * The string resource of the application label, or 0 when the label is plain text.
     */
    public static int themeIndexFor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String labelFor(Context context, int labelRes) {
        // A zero id means the label is not a resource, so it is loaded through the PackageManager
        // instead.
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
