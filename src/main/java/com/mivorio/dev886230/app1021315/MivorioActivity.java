package com.mivorio.dev886230.app1021315;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. A screen supplies its layout through the setContentView() hook; the
 * layout holds this base's toolbar (R.id.toolbar, as in audio_main), which becomes the action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    // Long enough for the screen to have drawn its list before the ad slot is filled.
    private static final long AD_LOAD_DELAY = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private final Runnable toolbarSwatch = new Runnable() {
        @Override
        public void run() {
            // The toolbar's color is colorPrimary as its theme sees it; -1 when there is no
            // toolbar theme. The text color is left to the screen (-1).
            int toolbarTheme = ThemeUtils.getAttrResourceId(MivorioActivity.this, R.attr.toolbar_theme);
            int toolbarColor = -1;
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getAttrColor(ThemeUtils.getThemedContext(MivorioActivity.this, toolbarTheme), R.attr.colorPrimary);
            }
            onToolbarSwatchReady(toolbarColor, -1);
        }
    };

    /**
     * Tells whether an activity's parent screens exist in this app. There is one build flavor,
     * so the flavor does not change the answer.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String flavor) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            for (String name : names) {
                if (name == null || !name.startsWith(prefix)) {
                    continue;
                }
                try {
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                }
                catch (ClassNotFoundException e) {
                    // not part of this build: try the next one
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            // The action bar takes the activity's title; setToolbarTitle changes it.
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Posted, so the screen has inflated its controls before it recolors them.
        handler.post(toolbarSwatch);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(toolbarSwatch);
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout, which must contain the toolbar. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens that Up leads to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called once, a short while after the screen was created. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar is set up, with the toolbar's background color and its text color;
     * -1 where a color is not known.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is offered only when isParentReachable(); it returns to the screen below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
