package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Audio582365 as Android starts it, through its list, controls and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio582365Test {
    private final ScreenHarness<Audio582365> screen = new ScreenHarness<>(Audio582365.class);

    @Before
    public void setUp() throws Exception {
        screen.media("audio/chime.wav", "audio/bells.wav", "https://example.com/live/radio");
    }

    @After
    public void tearDown() {
        screen.finish();
    }

    @Test
    public void startsAndListsItsTracks() {
        Audio582365 activity = screen.start();
        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Chime | A short chime", "Bells | Two bells", "Evening | A remote audio file",
                "Example Radio | A live stream"), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.play));
    }
}
