package com.elsadex.suarakutilangpikat2018.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    private final Host host = new Host();

    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void eachScreenOpensWithItsTitleTracksAndControls() {
        Activity fixed = host.launch(Audio294450.class).get();
        assertEquals("Bird Calls", fixed.getTitle().toString());
        assertEquals(Arrays.asList("Morning Call", "Evening Song"), rows(fixed));
        assertEquals(View.VISIBLE, fixed.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, fixed.findViewById(R.id.seekbar).getVisibility());

        Activity expanded = host.launch(Audio294452.class).get();
        assertEquals("More Bird Calls", expanded.getTitle().toString());
        assertEquals(Arrays.asList("Chirp", "Call One", "Call Two"), rows(expanded));
        assertTrue(expanded.findViewById(R.id.stop).hasOnClickListeners());
    }
}
