/*
 * Pairs each row of MainActivity's list with the class name at the same index of
 * main_screen_classes. The screen property is matched against a row title or a class-name suffix,
 * and the first matching row is clicked. The activity that click started is built from the intent
 * MainActivity recorded, and its text is collected by a depth-first walk of its visible views.
 */
package com.LanmeRo.Best;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The program's start in Robolectric, its host here (see README): builds MainActivity, prints the
 * titles it lists and, given -Dscreen=<title or class name>, starts that screen from the list, lets it
 * run for ten seconds with its services (AndroidHost) and prints the text it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        AndroidHost device = new AndroidHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        String[] classes = main.getResources().getStringArray(R.array.main_screen_classes);
        System.out.println("MainActivity lists:");
        // Titles and class names are paired by index, so main_screen_classes must hold at least as
        // many entries as the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i) + "  (" + classes[i] + ")");
        }
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) return;
        for (int i = 0; i < classes.length; i++) {
            // A suffix such as a simple class name also matches; the first matching index wins.
            if (screen.equals(list.getAdapter().getItem(i)) || classes[i].endsWith(screen)) {
                list.performItemClick(null, i, i);
                // The intent the click started; if the click started none, this is null and
                // activityClass fails on it.
                Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
                Activity shown = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
                // The condition never holds, so settling never ends early because of it.
                device.settle(() -> false);
                System.out.println(shown.getClass().getSimpleName() + " shows:");
                print(shown.getWindow().getDecorView());
                return;
            }
        }
        System.out.println("No screen named " + screen + " in " + Arrays.toString(classes));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A hidden or gone view skips its whole subtree, and a TextView with empty text prints
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
