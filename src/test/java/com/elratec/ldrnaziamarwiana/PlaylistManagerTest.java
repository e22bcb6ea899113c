/*
 * Drives the PlaylistManager IntentService through save, load, expand and cancel requests under
 * Robolectric. It checks the local broadcasts the service sends, the files it writes to app
 * storage, the status it records, and the shared last playlist held in PlaylistManager and in
 * AudioService.playlist. setUp clears that static state and registers a receiver that collects
 * every broadcast in delivery order. run handles a single intent on the test thread and returns
 * the newest broadcast. The cancel tests instead send CANCEL through onStartCommand and then call
 * onHandleIntent on the same instance.
 */
package com.elratec.ldrnaziamarwiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes for the action, broadcast and extra names; full names are a prefix plus a suffix
     * such as "SAVE", "PLAYLIST_SAVED" or "STATUS".
     */
    private static final String ACTION = "com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.";
    private static final String BROADCAST = "com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.example.musicapp.PlaylistManager.extra.";

    private Application context;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time and its
     * indexes count only that test's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The last playlist and AudioService.playlist are static and outlive a single test, so
        // both are cleared to stop one test from seeing another's playlist.
        PlaylistManager.setLastPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent filter matches only when it holds every category the intent carries, so adding
        // DEFAULT also lets broadcasts tagged with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager keeps a receiver until it is removed, so without this a later
        // test's broadcasts could also reach this test's list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private Intent intent(String action, String filename) {
        // A null filename still adds the FILENAME extra, with a null value, so the service reads
        // null for it.
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent run(Intent intent) {
        // handleIntent calls onHandleIntent synchronously on the test thread, and idling the main
        // looper then delivers the queued local broadcasts.
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // This fails with an index error when nothing was broadcast, and returns only the last
        // broadcast, so for expand-then-save it yields PLAYLIST_SAVED.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist playlist() {
        // The playlist has two tracks but only one description; the load test compares whatever
        // description each track ends up with after the save and load.
        return new Playlist.PlaylistExpander("id1", "Mix").addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"first"}, new String[] {"audio", "audio"}).build();
    }

    private void assertBroadcast(String name, PlaylistStatus status, Intent broadcast) {
        assertEquals(BROADCAST + name, broadcast.getAction());
        // The status travels as the enum's name string, not as the enum value.
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    // Saving

    @Test
    public void saveWritesLastPlaylist() {
        PlaylistManager.setLastPlaylist(playlist());
        Intent broadcast = run(intent("SAVE", "mix.json"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcast.getAction());
        assertTrue(context.getFileStreamPath("mix.json").exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(context));
        assertFalse(PlaylistManager.isSavingOrExpanding(context));
    }

    @Test
    public void saveWithoutFilenameIsError() {
        PlaylistManager.setLastPlaylist(playlist());
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run(intent("SAVE", null)));
    }

    // Loading

    @Test
    public void loadReadsSavedPlaylist() {
        Playlist saved = playlist();
        PlaylistManager.setLastPlaylist(saved);
        run(intent("SAVE", "mix.json"));
        // Clearing the in-memory playlist means anything returned by the load must have come from
        // the saved file.
        PlaylistManager.setLastPlaylist(null);

        Intent broadcast = run(PlaylistManager.createLoadIntent(context, "mix.json"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", broadcast.getAction());
        assertEquals("id1", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getLastPlaylist();
        // A successful load puts the very same Playlist instance into AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals("Mix", loaded.name);
        assertEquals(2, loaded.tracks.size());
        for (int i = 0; i < 2; i++) {
            Playlist.Track expected = saved.tracks.get(i);
            Playlist.Track actual = loaded.tracks.get(i);
            assertEquals(expected.file, actual.file);
            assertEquals(expected.title, actual.title);
            assertEquals(expected.description, actual.description);
            assertEquals(expected.type, actual.type);
        }
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(context));
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run(intent("LOAD", "missing.json")));
    }

    @Test
    public void loadOfOldPlaylistIsStale() throws Exception {
        PlaylistManager.setLastPlaylist(playlist());
        run(intent("SAVE", "mix.json"));
        // Sleeping 5 ms before loading with a 1 ms maximum age makes the saved file older than
        // allowed, so the result is STALE rather than LOADED.
        Thread.sleep(5);
        Intent load = intent("LOAD", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run(load));
    }

    @Test
    public void loadWithEmptyNameIsError() {
        // An empty name gives an ERROR broadcast, unlike a missing file, which gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, run(intent("LOAD", "")));
    }

    @Test
    public void loadOfNonPlaylistIsErrorLoading() throws Exception {
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Content that is not a playlist gives PLAYLIST_NOT_LOADED but with status ERROR_LOADING,
        // a different broadcast from the empty-name case.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, run(intent("LOAD", "bad.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.readStatus(context));
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
    }

    // Expanding

    @Test
    public void expandAddsArrayTracksAndSaves() {
        Playlist source = playlist();
        PlaylistManager.setLastPlaylist(source);
        Intent expand = intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // PLAYLIST_SAVED is the last broadcast and PLAYLIST_EXPANDED the first, so the save runs
        // after the expansion has been announced.
        assertEquals(BROADCAST + "PLAYLIST_SAVED", run(expand).getAction());

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("id1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getLastPlaylist();
        // Expansion builds a new Playlist object and does not change the source instance.
        assertNotSame(source, expanded);
        assertSame(expanded, AudioService.playlist);
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        // The expanded playlist's size must equal the length of the files array, and each position
        // must match the entries of the files and titles arrays.
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.tracks.get(i).file);
            assertEquals(titles[i], expanded.tracks.get(i).title);
        }
        assertTrue(context.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandWithoutPlaylistIsError() {
        // setUp left no last playlist, so expanding has nothing to work on and reports
        // ERROR_EXPANDING; the null filename plays no part here.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, run(intent("EXPAND", null)));
        assertFalse(PlaylistManager.isExpanding(context));
    }

    // Cancelling

    private PlaylistManager cancelledService() {
        // get() returns the created service without handling any intent, so the test decides the
        // order of the calls itself.
        PlaylistManager service = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // CANCEL is sent through onStartCommand, and the tests show it then governs the next
        // onHandleIntent call on this same instance.
        service.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        return service;
    }

    @Test
    public void loadAfterCancelIsCancelled() {
        // No file was saved in this test, yet the result is CANCELLED_LOADING rather than
        // NOT_FOUND, so the cancel takes effect before any file lookup.
        cancelledService().onHandleIntent(intent("LOAD", "mix.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, broadcasts.get(0));
    }

    @Test
    public void expandAfterCancelIsCancelled() {
        PlaylistManager.setLastPlaylist(playlist());
        cancelledService().onHandleIntent(intent("EXPAND", null));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is sent, so a cancelled expand sends no PLAYLIST_EXPANDED, only
        // the error.
        assertEquals(1, broadcasts.size());
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, broadcasts.get(0));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(context));
    }
}
