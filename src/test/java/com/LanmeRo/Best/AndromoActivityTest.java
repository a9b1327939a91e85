/*
 * Checks the Up button of a screen opened from the main list. The toolbar must show the screen's
 * title with the home-as-up flag, and pressing home must start MainActivity with CLEAR_TOP and
 * finish the screen. The services the screens bind are made bindable first.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers the binder the service returns for this exact intent, so a bindService with an
     * equal intent connects to that instance under Robolectric.
     */
    private void bindable(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void upFromAScreenReturnsToMainActivity() throws Exception {
        // The screens bind the two services as they start.
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The START action intent and the plain intent both map to the same cache service
        // instance.
        bindable(new Intent("com.LanmeRo.Best.AudioCache.action.START", null, app, AudioCacheService.class), cache);
        bindable(new Intent(app, AudioCacheService.class), cache);
        bindable(new Intent("com.LanmeRo.Best.audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get());

        // Clicking row 0 only records the activity to start, so the screen is then built by hand
        // from that intent, with its class read by reflection from the intent's component.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        Class<? extends AndromoActivity> screenClass =
                (Class<? extends AndromoActivity>) Class.forName(opened.getComponent().getClassName());
        AndromoActivity screen = Robolectric.buildActivity(screenClass, opened).setup().get();

        ActionBar toolbar = screen.getSupportActionBar();
        assertEquals(screen.getTitle(), toolbar.getTitle());
        // A non-zero masked value means the home-as-up display flag is set.
        assertNotEquals(0, toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }
}
