/*
 * Checks the MivorioActivity base through Screen, a small subclass that sets the audio_main layout
 * and a title, lets a test replace its parent list, and counts calls to the toolbar swatch and
 * delayed ad hooks. The test builds the activity, checks the toolbar became the support action bar
 * with its title and no Up, advances the main looper so the delayed hooks fire, then checks
 * isParentReachable against parent lists set directly.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A screen as the five audio screens use the base. */
    public static class Screen extends MivorioActivity {
        /**
         * Static, so one checker is shared by every Screen instance; isReachable is called with
         * "material".
         */
        static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        /**
         * When non-null, replaces the activity_000_classes array, so the test can choose the
         * parents checked.
         */
        String[] parents;
        int swatchCalls;
        int swatchColor;
        int textColor;
        int adCalls;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio582365_activity_title);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Falls back to the resource array, which is empty, so Up is not shown.
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
            swatchCalls++;
            this.swatchColor = toolbarColor;
            this.textColor = textColor;
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adCalls++;
        }
    }

    @Test
    public void toolbarBecomesTheActionBarAndHooksRunOnce() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals("Music", actionBar.getTitle().toString());
        assertEquals("Music", toolbar.getTitle().toString());
        // activity_000_classes is empty: no Up
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Five seconds on the main looper are enough for both delayed hooks to run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, screen.swatchCalls);
        // the toolbar theme's colorPrimary (AppTheme's), and no text color
        assertEquals(0xFF1565C0, screen.swatchColor);
        // -1 is the value expected when no text color is given.
        assertEquals(-1, screen.textColor);
        assertEquals(1, screen.adCalls);
        // Thirty more seconds with no further ad call show the delayed ad load runs only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, screen.adCalls);

        // a parent is reachable only when it is a class of this app that loads
        screen.parents = new String[]{"java.lang.String", "com.mivorio.dev886230.app1021315.NoSuchScreen"};
        // Neither entry counts: String is not a class of this app and NoSuchScreen does not load.
        assertFalse(screen.isParentReachable());
        screen.parents = new String[]{"com.mivorio.dev886230.app1021315.NoSuchScreen", Screen.class.getName()};
        // One loadable class of this app in the list is enough for the parent to be reachable.
        assertTrue(screen.isParentReachable());
    }
}
