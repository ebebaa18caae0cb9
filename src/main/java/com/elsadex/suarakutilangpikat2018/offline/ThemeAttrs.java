/*
 * Reads colours from an Android theme, in two steps. First resolveThemeRes turns a theme attribute
 * into a style resource id, and resolveThemeStyle wraps the context in that style. Then
 * primaryColorFromStyle, accentColorFromStyle or resolveColor read that wrapper's attributes.
 * Every lookup builds a one-attribute TypedArray, reads index 0 and recycles it before returning,
 * so no lookup holds on to the array.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours from the activity's theme and from the style its toolbar_theme attribute names.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The resource id an attribute of the theme points at, or 0 when it is not set.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Returns 0 both when the attribute is unset and when it holds a plain value rather than a
        // reference.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * A context themed with the given style, to read that style's attributes.
     */
    public static Context resolveThemeStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int primaryColorFromStyle(Context styled) {
        return resolveColor(styled, R.attr.colorPrimary);
    }

    public static int accentColorFromStyle(Context styled, int defaultColor) {
        TypedArray a = styled.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        // The caller's default covers a style that does not set colorAccent.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // An unset attribute gives 0, which as a colour int is fully transparent.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
