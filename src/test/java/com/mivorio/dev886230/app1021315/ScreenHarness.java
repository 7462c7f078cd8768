/*
 * Drives one activity class through a Robolectric lifecycle while playing the system's part around
 * it. The constructor creates the two service instances and registers their binders with
 * StartedServices before any start, so the screen's bindService calls receive them. start,
 * recreate and restart hand control to the ActivityController, and every user action ends with
 * settle(), which alternates between running started services and idling the main looper. The row
 * helpers lay out the decor view so the RecyclerView attaches a row before it is clicked or read.
 * finish() must run after each test, because it resets DataSource state and puts null under both
 * cache file names.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a screen as Android does and plays the system's part around it: bindService delivers the
 * real AudioService and AudioCacheService binders, the services the screen starts run (services;
 * services.started keeps their intents), and the player knows the media of the list (media). Tests then act as the user: rows, menus and
 * buttons. Call finish() in @After.
 */
final class ScreenHarness<A extends Activity> {
    /**
     * Prefix of the app's intent actions and extras.
     */
    static final String P = "com.mivorio.dev886230.app1021315.";
    final Application app = RuntimeEnvironment.getApplication();
    final StartedServices services = new StartedServices(app);
    /**
     * The same instance the screen receives through bindService, so tests can inspect the state
     * the screen changes.
     */
    final AudioService player;
    final AudioCacheService cache;
    private final Class<A> screen;
    /**
     * Null until start(); activity() and every helper built on it need a started screen first.
     */
    private ActivityController<A> controller;

    ScreenHarness(Class<A> screen) {
        this.screen = screen;
        // This intent has to match the one the screen binds with, START action included; otherwise
        // run() treats that bind as a start, and the screen never gets this binder.
        player = services.bindable(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        cache = services.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** The intent the launcher sends for a MAIN/LAUNCHER activity. */
    static Intent launchIntent(String className) {
        // Built with the same action, category and flags the launcher uses, so the screen sees a
        // normal cold start.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), className))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /** The player's and metadata retriever's key of an asset (told apart by its apk offset) or a URL. */
    DataSource source(String path) throws IOException {
        // Maps an asset descriptor to "asset@" plus its start offset. Two assets packed in one apk
        // get different keys, and the same asset opened twice gets the same key. It is set on
        // every call because finish() resets DataSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // URLs and absolute paths are keys as they stand; a bare name such as "chime.wav" is
        // opened as an asset below.
        if (path.contains("://") || path.startsWith("/")) return DataSource.toDataSource(path);
        // The descriptor is closed once the key is built; the key depends only on its offset.
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** Makes the player know these assets and URLs, each one second long; others fail to prepare. */
    void media(String... sources) throws IOException {
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so prepare completes
        // without advancing the clock.
        for (String source : sources) ShadowMediaPlayer.addMediaInfo(source(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    A start() {
        return start(launchIntent(screen.getName()));
    }

    /** Robolectric.buildActivity(...).setup() with intent, then the services and looper settle. */
    A start(Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the window visible. settle()
        // then delivers the bindings the screen asked for during those calls.
        controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller.get();
    }

    A activity() {
        return controller.get();
    }

    /** Destroys the screen and builds it again from its saved state, as a rotation does. */
    A recreate() {
        // Earlier references to the activity are stale after this; the return value is the new
        // instance.
        controller.recreate();
        settle();
        return controller.get();
    }

    /**
     * recreate(), with the managed dialog that was showing restored as Android does it, before the
     * new screen's services and broadcasts come (Robolectric's showDialog keeps none to restore).
     */
    A recreateShowing(int dialogId) {
        controller.recreate();
        // The dialog is shown before settle(), so it already exists when the bindings and
        // broadcasts reach the new screen, in the order a restored activity sees them.
        controller.get().showDialog(dialogId);
        settle();
        return controller.get();
    }

    /** The user leaves the screen and comes back: onStop, then onRestart, onStart and onResume. */
    A restart() {
        // Settling between stop and restart lets work started in onPause and onStop run while the
        // screen is away.
        controller.pause().stop();
        settle();
        controller.restart().start().resume();
        return controller.get();
    }

    /** Delivers the bindings and broadcasts, and runs the services started meanwhile. */
    void settle() {
        // Each round can start new work: a service posts to the looper, and a looper task starts
        // another service. Three rounds cover chains up to that depth; longer ones need waitFor.
        for (int i = 0; i < 3; i++) {
            services.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void waitFor(String what, java.util.function.BooleanSupplier condition) {
        services.waitFor(what, condition);
    }

    void finish() {
        // The check keeps an activity that a test has already destroyed from being driven through
        // pause and stop again.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        services.destroyAll();
        DataSource.reset();
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache(screen.getSimpleName() + "_cache.dat", null);
    }

    /** The row view at position, scrolled to and laid out in the window. */
    View row(int position) {
        RecyclerView recycler = (RecyclerView) activity().findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        View root = activity().getWindow().getDecorView();
        // Scrolling only requests a layout. Measuring the decor view exactly at its current size
        // and laying it out makes the RecyclerView bind and attach the row, so findViewByPosition
        // finds it instead of returning null.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** Each row's shown texts, joined by " | ". */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) activity().findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(i);
            StringBuilder text = new StringBuilder();
            // Only visible, non-empty texts count. For example, title "Chime", a hidden
            // description and cache status "Cached" give "Chime | Cached".
            for (int id : new int[]{R.id.title, R.id.description, R.id.cache_status}) {
                TextView view = (TextView) row.findViewById(id);
                if (view.getVisibility() == View.VISIBLE && view.length() > 0) text.append(text.length() > 0 ? " | " : "").append(view.getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * Turns shuffle on with its indicator (off and on again while the list keeps the order that the
     * rows show), then taps each row: the player must play the track whose title the row shows.
     */
    void shuffleOnAndTapEachRow() {
        // The titles shown before shuffle, kept to compare the shuffled order against.
        List<String> shown = rows();
        click(R.id.indicator_shuffle);
        // A shuffle may leave the order unchanged by chance. The loop toggles off and on until the
        // adapter's items no longer match the titles shown before, so the taps below really test a
        // reordered list.
        while (showsItemOrder(shown)) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        // Rows are read again after the shuffle, so tap i matches what row i now shows.
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            tapRow(i);
            assertEquals(title(rows.get(i)), player.getCurrentItem().title);
        }
    }

    private boolean showsItemOrder(List<String> rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (!title(rows.get(i)).equals(item(i).title)) return false;
        }
        return true;
    }

    private static String title(String row) {
        // The title is the text before the first " | ". A title that itself contains " | " would
        // be cut at that point.
        return row.split(" \\| ")[0];
    }

    /** The screen's own item at position, as the list shows it (tests may point its uri elsewhere). */
    AudioItem item(int position) {
        // Assumes the recycler's adapter is a PlaylistAdapter; the cast fails otherwise.
        return ((PlaylistAdapter) ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /** Long-presses the row as the window does (a context menu the row fills) and picks group's entry. */
    boolean contextItem(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        // createContextMenu runs the row's context-menu listeners, which fill the builder as a
        // long press would.
        row(position).createContextMenu(menu);
        return select(find(menu, group));
    }

    /** Hands the screen a context-menu choice as the window does. */
    boolean select(MenuItem item) {
        // Returns the screen's handled flag unchanged; settle() lets services and broadcasts
        // triggered by the choice complete first.
        boolean handled = activity().onContextItemSelected(item);
        settle();
        return handled;
    }

    /** Taps the row's menu button and picks group's entry of the popup. */
    boolean rowMenuItem(int group, int position) {
        row(position).findViewById(R.id.row_menu).performClick();
        // The popup the row button just opened; the chosen item goes straight to its click
        // listener, as a tap on the entry would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        boolean handled = shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(find(popup.getMenu(), group));
        settle();
        return handled;
    }

    /** The toolbar's options menu, prepared as before it is shown. */
    Menu optionsMenu() {
        // Invalidating and then idling the looper makes the toolbar rebuild and prepare its menu
        // before it is read.
        activity().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an options-menu item (submenu items too) as the toolbar does. */
    boolean optionsItem(int id) {
        Menu menu = optionsMenu();
        // Fails with a message here; otherwise performIdentifierAction would just return false for
        // an unknown id.
        assertNotNull("options menu item", menu.findItem(id));
        // performIdentifierAction also finds items inside submenus and runs them as a selection.
        boolean handled = menu.performIdentifierAction(id, 0);
        settle();
        return handled;
    }

    void click(int viewId) {
        activity().findViewById(viewId).performClick();
        settle();
    }

    String text(int viewId) {
        return ((TextView) activity().findViewById(viewId)).getText().toString();
    }

    boolean visible(int viewId) {
        return activity().findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The activity the screen started last (share, settings), or null. */
    Intent startedActivity() {
        // Robolectric removes the intent from its record when it is returned, so a second call
        // does not return the same intent.
        return shadowOf(activity()).getNextStartedActivity();
    }

    /**
     * Scans only top-level items, in menu order, and returns the first whose group matches.
     */
    private static MenuItem find(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("no menu entry of group " + group);
    }
}
