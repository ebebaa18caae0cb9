/*
 * Robolectric tests for AspectRatioImageView measurement. view builds either the custom view from
 * an attribute set or a plain ImageView as a baseline, always with 10 px padding and optionally a
 * 200x100 drawable. measure applies exact specs and returns "WxH", so each assertion compares the
 * fitted size with padding included.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Supplies the context and resources for every view built in these tests.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A view with 10 px padding on each side and, when image is set, a 200x100 px drawable. */
    private ImageView view(AttributeSetBuilder attrs, boolean image) {
        // With no attributes a plain ImageView is built, as the baseline for the no-drawable case.
        ImageView view = attrs == null ? new ImageView(activity)
                : new AspectRatioImageView(activity, attrs.build());
        view.setPadding(10, 10, 10, 10);
        if (image) {
            Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            // Without a density the drawable would scale with the screen. DENSITY_NONE keeps it at
            // 200x100 px, so the ratio is exactly 2:1.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        }
        return view;
    }

    private static AttributeSetBuilder adjust(String sides) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, sides);
    }

    private static String measure(ImageView view, int width, int height) {
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void followsTheDrawablesRatioInsideTheSpace() {
        // Of 320x320, content is 300x300. The 2:1 image fits as 300x150, which is 320x170 with
        // padding.
        assertEquals("320x170", measure(view(adjust("width|height"), true), 320, 320));
        // Only width is adjusted, yet the height is cut from 500 to 170, which is taken from the
        // 300 px content width.
        assertEquals("320x170", measure(view(adjust("width"), true), 320, 500));
        // The content height is 150, which at 2:1 gives a content width of 300, so the width
        // shrinks from 500 to 320.
        assertEquals("320x170", measure(view(adjust("height"), true), 500, 170));
        // Without a drawable the custom view measures the same as a plain ImageView.
        assertEquals(measure(view(null, false), 320, 320), measure(view(adjust("width|height"), false), 320, 320));
        // In a vertical scroll container the height is unspecified: only the width limits.
        ImageView scrolled = view(adjust("width|height"), true);
        scrolled.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        assertEquals("320x170", scrolled.getMeasuredWidth() + "x" + scrolled.getMeasuredHeight());
    }

    @Test
    public void isCappedByAFractionOfTheReferenceAncestor() {
        FrameLayout frame = new FrameLayout(activity);
        // The id that aspectReferenceView names, so the view can find this frame among its
        // ancestors.
        frame.setId(R.id.recycler);
        // The frame is never measured here, so its 400 px size comes only from these layout
        // params.
        frame.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        // The inner frame puts the reference one level above the direct parent, so the lookup has
        // to climb the tree.
        frame.addView(inner);
        ImageView view = view(adjust("width|height").addAttribute(R.attr.aspectReferenceView, "@id/recycler")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").addAttribute(R.attr.aspectHeightRatio, "0.5"), true);
        inner.addView(view);
        // cap 400 * 0.5 - 20 = 180 px wide and high: the image fits as 180x90, plus padding
        assertEquals("200x110", measure(view, 320, 320));
    }
}
