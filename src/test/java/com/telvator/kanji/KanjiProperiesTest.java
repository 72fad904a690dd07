/*
 * Loads KanjiProperies from the app's assets under Robolectric, checks the store type, a stored
 * string and 0 for a missing int key, then checks that destroy resets them to unknown and empty.
 */
package com.telvator.kanji;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KanjiProperiesTest {
    @After
    public void tearDown() {
        // Runs even when an assertion fails before the test's own destroy call, so static state
        // never leaks into the next test.
        KanjiProperies.destroy();
    }

    @Test
    public void readsTheShippedGamePropertiesAndDefaultsAfterDestroy() {
        KanjiProperies.initializeWithAssets(RuntimeEnvironment.getApplication().getAssets());
        assertEquals(KanjiProperies.appStoreType.google, KanjiProperies.getAppStore());
        assertEquals("00000000-0000-0000-0000-000000000000", KanjiProperies.getStringProperty("yandex.appmetrika.key"));
        assertEquals(0, KanjiProperies.getIntProperty("missing.key"));

        KanjiProperies.destroy();
        assertEquals(KanjiProperies.appStoreType.unknown, KanjiProperies.getAppStore());
        assertEquals("", KanjiProperies.getStringProperty("yandex.appmetrika.key"));
    }
}
