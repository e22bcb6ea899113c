/*
 * A background service that loads, expands and saves one playlist at a time. LOAD reads a saved
 * file through a PlaylistLoader and accepts it only if its timestamp is fresh enough. EXPAND
 * builds a new playlist from string-array resources, reusing the last playlist's id, name and JSON
 * objects. SAVE writes the last playlist. Each step records a PlaylistStatus in memory and in
 * shared preferences and ends with a local broadcast. CANCEL sets flags in onStartCommand that the
 * worker checks afterwards.
 */
package com.elratec.ldrnaziamarwiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued intent in turn on one worker thread. Cancellation arrives through
 * onStartCommand on the main thread, so the state it touches is volatile.
 */
public class PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which runs before any onHandleIntent, so the broadcast methods can use it
     * without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance. EXPAND and
     * SAVE both work on it.
     */
    private static Playlist lastPlaylist;
    /**
     * Read on the main thread by onDestroy and broadcast from the worker thread, hence volatile.
     * It starts as UNKNOWN until the first updateStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on the worker thread for each load and each save, and read on the main thread by
     * onStartCommand and onDestroy. After a save it holds the save's loader, not a load's.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset once set. Every later LOAD or EXPAND handled by this instance reports
     * cancellation, while SAVE does not check it.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent naming this class, meant for startService.
        Intent intent = new Intent("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a load started here
        // accepts a saved playlist of any age.
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A loader still pending or running is marked cancelled, except while SAVING. During a
        // save the loader wraps the playlist being written, so a save is never cancelled here.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!(this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) && !(this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The in-memory status and the
     * preference therefore always describe the intent being handled or the last one finished.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted at once, so isLoadingOrExpanding returns true for other components
                // while the load runs.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
                // With no extra the default is one day.
                long maxAgeMillis = intent.getLongExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null name sends ERROR with no FILENAME extra. An empty name sends FILENAME as
                // "".
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist runs even when cancelled is already set. It makes a new loader that
                // is not cancelled, so the file is read in full before the check below reports
                // CANCELLED_LOADING.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result. A playlist that finished loading
                // after CANCEL is still reported as CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                    return;
                } else {
                    // This covers stale, not-found and failed loads. The broadcast carries
                    // whatever status loadPlaylist left behind, which is ERROR_LOADING when the
                    // loader reports FAILED.
                    broadcastPlaylistNotLoaded(fileName);
                    return;
                }
            } else if ("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already stored by an earlier LOAD or EXPAND, in
                // this process, since lastPlaylist is static.
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expanding, so the cancel and error broadcasts name the
                // source playlist.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                // Checked before reading any resources, so a cancel that came before this intent
                // skips the expansion.
                if (this.cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                // Set when CANCEL arrives during expandPlaylist. The playlist returned in that
                // case holds only part of the tracks and is dropped.
                if (this.expander != null && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist before the broadcast and before any save.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist is stored before the broadcast goes out, so a receiver
                    // calling getLastPlaylist sees it.
                    setLastPlaylist(expanded);
                    expandedIntent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // The save changes the status from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING, so the status read afterwards describes the save.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                        return;
                    }
                    return;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds, whether from a LOAD or an EXPAND. A null
                // playlist ends as ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent is still passed on to super and queued, but onHandleIntent does
        // nothing with it. The flags set here let a running load or expand notice cancellation
        // without waiting for the queue.
        if (!(intent == null || !"com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // onStartCommand runs on the main thread before super queues the intent, so these
            // flags are set while a LOAD or EXPAND may still be running.
            this.cancelled = true;
            if (this.loader != null) {
                // A save in progress never checks the loader's state, so setting CANCELLED on the
                // save's loader does not stop the write.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // This stops the service, which leads to onDestroy.
            stopSelf();
        }
        // super.onStartCommand queues the intent and returns the IntentService's start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // A new loader is made for each load, so the cancel state of an earlier one does not carry
        // over.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // Covers a CANCEL that arrived during the read. The caller's own check then sets
                // CANCELLED_LOADING.
                if (this.loader.isCancelled()) {
                    return null;
                }
                // A FAILED loader sets the status to ERROR_LOADING and returns null.
                if (this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long savedAt = this.loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a playlist saved 25 hours ago, age is
                // 90000000. That is over the limit, so the playlist is STALE and not loaded. A
                // negative age means the timestamp is later than now, and it is rejected too.
                long age = currentTimeMillis - savedAt;
                // Any maxAgeMillis of 0 or below accepts every timestamp, including one later than
                // now.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    // Takes a copy of the loader's track list. The loader's JSON objects become
                    // the playlist's own fields.
                    Playlist playlist = new Playlist(this.loader, this);
                    updateStatus(PlaylistStatus.FRESH);
                    // The player gets the playlist here, before the caller checks for
                    // cancellation. A load that is then reported as CANCELLED_LOADING has still
                    // reached AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                updateStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                // Raised by openFileInput when no file of that name exists. The caller then sends
                // PLAYLIST_NOT_LOADED with status NOT_FOUND.
                updateStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the status that updateStatus persisted. Other components can use this without binding
     * to the service. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager", Context.MODE_PRIVATE);
        // With no status saved yet, the answer is UNKNOWN rather than an exception.
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The common start of this service's action strings and of its preferences name. The extra
     * keys use a different, shorter prefix and do not start with it.
     */
    public static String getPrefix() {
        return "com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.";
    }

    /**
     * The status is kept both in memory, where the broadcasts read it, and in preferences, where
     * readStatus reads it.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // The key is always "STATUS", the same one readStatus looks up.
        putStatus("STATUS", playlistStatus);
    }

    /**
     * Static and not synchronized; it is called from the worker thread in this class.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit() writes synchronously, so a readStatus call made right after sees the
                // new value.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before broadcasting so that receivers can fetch it by id.
            setLastPlaylist(playlist);
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at this point is STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
        // set last.
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is always set. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        PlaylistStatus playlistStatus;
        // An empty or null name fails before any file is touched. No loader is made, so
        // onDestroy's check still sees the earlier loader.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            playlistStatus = PlaylistStatus.ERROR_SAVING;
        } else {
            // Called again even after the SAVE branch has set SAVING, because the EXPAND path
            // reaches here without it.
            updateStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader, so onDestroy's SAVING check refers to this save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                // Writes the loader's copy of the fields with a fresh timestamp. A later LOAD with
                // the default one-day limit accepts the file for a day after this save.
                this.loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            playlistStatus = PlaylistStatus.ERROR_SAVING;
        }
        // broadcastError omits FILENAME when it is null, so a save with no name sends only STATUS.
        updateStatus(playlistStatus);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each id must name a string-array resource. The default id 0 from an EXPAND intent makes
     * getStringArray throw Resources.NotFoundException.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources;
        // A null playlist gives null, and the caller reports ERROR_EXPANDING.
        if (playlist == null || (resources = getResources()) == null) {
            return null;
        }
        // The expander starts with no tracks. The result holds only the resource tracks, none of
        // the source playlist's, though it keeps its id and name.
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (this.expander != null) {
            // All four arrays are read before any track is added, so the files array sets the
            // track count and shorter arrays give "".
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // These fields are assigned by reference, so the expanded playlist shares them with
            // the source playlist.
            this.expander.options = playlist.options;
            this.expander.flags = playlist.flags;
            this.expander.metadata = playlist.metadata;
            this.expander.extras = playlist.extras;
            // build is called even after a cancel during addTracks. The caller's check on
            // expander.isCancelled decides whether the result is used.
            return this.expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
        return null;
    }

    /**
     * These helpers read the persisted status, so they answer from the last status written even
     * when no PlaylistManager is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING stays stored after a save only until its outcome is written, so this is true only
     * while a save or expand is under way.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING is replaced by FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING when a
     * load finishes.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
}
