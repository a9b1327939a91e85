/*
 * Checks that every cache state gets a non-empty label from the context's resources and that no
 * two states share one.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CacheItemTest {

    @Test
    public void everyStateHasItsOwnLabel() {
        Context context = RuntimeEnvironment.getApplication();
        Set<String> labels = new HashSet<>();
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            String label = state.getLabel(context);
            assertTrue(label.length() > 0);
            labels.add(label);
        }
        // The set drops duplicates, so its size equals the number of states only if all labels
        // differ.
        assertEquals(CacheItem.CacheState.values().length, labels.size());
        // In the test's default locale, DOWNLOADING's label reads "Downloading".
        assertEquals("Downloading", CacheItem.CacheState.DOWNLOADING.getLabel(context));
    }
}
