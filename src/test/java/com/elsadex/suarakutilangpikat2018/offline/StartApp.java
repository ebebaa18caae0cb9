/*
 * Resolves the launcher activities of the app's package and picks the one whose class name ends in
 * the requested screen. It launches that activity through Host, prints the visible text and
 * descriptions of its view tree, and saves a PNG of its decor view. Native graphics mode with
 * fixed size and density qualifiers makes the drawing produce real pixels in a phone-sized window.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts a launcher screen of the manifest the way a user does, with Robolectric as the host:
 * {@code mvn -q test -Dtest=StartApp -Dscreen=Audio294452}. Prints what the screen shows and
 * writes target/start/SCREEN.png. Surefire's default includes skip this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Without -Dscreen, the first launcher screen, Audio294450, is started.
        String screen = System.getProperty("screen", "Audio294450");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        String name = null;
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // The "." prefix makes the match cover the whole simple class name, so "294450" alone
            // does not match. If several entries match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("no launcher screen " + screen);
        }
        Activity activity = host.launch(Class.forName(name).asSubclass(Activity.class)).get();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== started " + name + " (" + root.getWidth() + "x" + root.getHeight() + " px)");
        print(root);
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/" + screen + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png);
    }

    /**
     * Walks the tree depth first. An invisible view is skipped together with its children; a text
     * view with text prints that text, and a leaf view with a content description prints it in
     * brackets.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  | " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
