/*
 * Checks that MainActivity lists one row per entry of main_screen_titles, in the same order, and
 * that tapping row i starts the activity named by entry i of main_screen_classes. The two arrays
 * must keep equal length and matching order.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEveryScreenAndStartsTheOneTapped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] classes = activity.getResources().getStringArray(R.array.main_screen_classes);
        String[] titles = activity.getResources().getStringArray(R.array.main_screen_titles);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(classes.length, titles.length);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // A null view is allowed here; position and id are both i. Each tap queues one intent,
            // and getNextStartedActivity removes it, so each pass sees only its own.
            list.performItemClick(null, i, i);
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}
