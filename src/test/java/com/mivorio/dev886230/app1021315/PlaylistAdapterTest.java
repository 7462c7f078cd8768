/*
 * Tests PlaylistAdapter inside a Robolectric activity that builds the Audio582365 playlist from
 * resources and puts the adapter on a RecyclerView. Each test first sets shared state: the
 * AudioCacheMap registered under the cache file name, the playlist's current index and its player
 * state. It then forces a measure and layout so that rows are bound and can be read. Listener
 * callbacks and menu choices are recorded as strings in the host's calls list, so one assertion on
 * its text checks both which callback ran and the position it got.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** Hosts the list as the screens do: the activity is both listeners and gets the selections. */
    public static class Host extends Activity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        RecyclerView recycler;
        Playlist playlist;
        /**
         * Each callback appends one entry, such as "click 1" or "selected 19 2", so the order of
         * calls is kept and a test can compare the whole list with one string.
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // These are the same four-track resource arrays the tests assert on: row 0 is an
            // asset, and row 2 is the cacheable file track named by EVENING.
            playlist = new Playlist.PlaylistBuilder(this).fromResources(this, R.array.Audio582365_track_files,
                    R.array.Audio582365_track_titles, R.array.Audio582365_track_descriptions, R.array.Audio582365_track_types).build();
            recycler = new RecyclerView(this);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            // The activity serves as the context and as both listeners, matching the two
            // interfaces Host implements.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio582365));
            // Making the recycler the content view attaches it, so row() can measure and lay it
            // out.
            setContentView(recycler);
        }

        @Override
        public void onItemClick(int position) {
            calls.add("click " + position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, int position) {
            calls.add("context " + position);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            calls.add("selected " + item.getGroupId() + " " + item.getItemId());
            return true;
        }
    }

    private static final String EVENING = "https://example.com/audio/evening.mp3";
    private Host host;
    private AudioCacheMap cache;

    @Before
    public void setUp() {
        // Each test gets a fresh, empty cache, registered before the activity is built, so cache
        // state set in one test never reaches the next.
        cache = new AudioCacheMap(null);
        AudioCacheService.putCache("audio_cache.dat", cache);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        // Unregisters the cache so this class's entries are not seen by later tests.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private View row(int position) {
        // Laying the recycler out is what makes the adapter bind rows. The 2000-pixel height lets
        // findViewByPosition, which returns null for rows not laid out, reach all four rows.
        host.recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        host.recycler.layout(0, 0, 480, 2000);
        return host.recycler.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden field reads as empty text, so a test can assert "" for a status the adapter
        // does not show, whatever text the view still holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The row menu's entries as "group title", after its button is tapped. */
    private static List<String> rowMenu(View row) {
        // Tapping the row's menu button makes the adapter build and show a PopupMenu.
        // ShadowPopupMenu keeps the most recent one so its entries can be read.
        row.findViewById(R.id.row_menu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            // Each entry is the group id followed by the title, for example "15 Play". The group
            // id is also what the activity receives back when an entry is chosen.
            entries.add(menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
        }
        return entries;
    }

    @Test
    public void rowsShowTrackCurrentHighlightAndCacheStatus() {
        // Marks the third track as downloaded and playing; the status line joins both states with
        // a comma.
        cache.setDownloaded(EVENING, true);
        cache.setStatus(EVENING, CacheItem.CacheStatus.PLAYING);
        host.playlist.setCurrentIndex(2);
        // Telling the adapter the data changed makes the next layout rebind rows with the new
        // cache state and current index.
        host.recycler.getAdapter().notifyDataSetChanged();

        assertEquals(4, host.recycler.getAdapter().getItemCount());
        assertEquals("Chime", text(row(0), R.id.title));
        assertEquals("A short chime", text(row(0), R.id.description));
        assertEquals("", text(row(0), R.id.cache_status));
        assertEquals("Downloaded, Playing", text(row(2), R.id.cache_status));
        // Only the current row, index 2, gets this highlight colour; other rows get a
        // ColorDrawable whose colour is 0.
        assertEquals(0xFFFFE0B2, ((ColorDrawable) row(2).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(0).getBackground()).getColor());
    }

    @Test
    public void tapAndLongPressReachTheListenersWithThePosition() {
        // A plain click reports position 1 to onItemClick and a long click reports position 3 to
        // onCreateContextMenu, recorded in the order performed.
        row(1).performClick();
        row(3).performLongClick();
        assertEquals("[click 1, context 3]", host.calls.toString());
    }

    @Test
    public void rowMenuFitsTheTrackAndHandsTheChoiceToTheActivity() {
        // an asset is not cacheable; a file track not yet downloaded
        assertEquals("[15 Play]", rowMenu(row(0)).toString());
        // The file track that is not yet downloaded offers Play plus the two download entries.
        assertEquals("[15 Play, 11 Download and play, 12 Download]", rowMenu(row(2)).toString());

        cache.setStatus(EVENING, CacheItem.CacheStatus.DOWNLOADING);
        // While downloading, the two download entries give way to a single cancel entry. No
        // notifyDataSetChanged is needed, because each tap builds the menu from the cache state at
        // that moment.
        assertEquals("[15 Play, 13 Cancel download]", rowMenu(row(2)).toString());

        // downloaded, current and playing
        cache.setDownloaded(EVENING, true);
        cache.setStatus(EVENING, CacheItem.CacheStatus.PLAYING);
        host.playlist.setCurrentIndex(2);
        host.playlist.playerState = AudioService.PlayerState.Playing;
        // Once the track is downloaded and current, and the playlist's player state is Playing,
        // Play and the download entries are replaced by player controls and a delete entry.
        assertEquals("[16 Pause, 17 Stop, 18 Rewind to the start, 19 Delete download]", rowMenu(row(2)).toString());

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the popup's own click listener with the fourth entry, Delete download. The adapter
        // hands it to the activity's onContextItemSelected, which records group 19 and item id 2,
        // the row's position.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(3));
        assertEquals("[selected 19 2]", host.calls.toString());
    }
}
