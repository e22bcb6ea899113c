package com.elratec.ldrnaziamarwiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued intent in turn on one worker thread. Cancellation arrives through
 * onStartCommand on the main thread, so the state it touches is volatile.
 */
public class PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance. EXPAND and
     * SAVE both work on it.
     */
    private static Playlist lastPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", str);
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

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
                // With no extra the default is 86400000 ms (24 × 60 × 60 × 1000), which is one
                // day.
                long longExtra = intent.getLongExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist playlist = loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked before the result. A playlist that finished loading
                // after CANCEL is still reported as CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(stringExtra, playlist);
                    return;
                } else {
                    // This covers stale, not-found and failed loads. The broadcast carries
                    // whatever status loadPlaylist left behind, which is ERROR_LOADING when the
                    // loader reports FAILED.
                    broadcastPlaylistNotLoaded(stringExtra);
                    return;
                }
            } else if ("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str = playlist.id;
                int intExtra = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", 0);
                int intExtra2 = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String stringExtra2 = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                if (this.cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expanded = expandPlaylist(playlist, intExtra, intExtra2, intExtra3, intExtra4);
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str);
                    return;
                } else if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist is stored before the broadcast goes out, so a receiver
                    // calling getLastPlaylist sees it.
                    setLastPlaylist(expanded);
                    expandedIntent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, stringExtra2);
                        return;
                    }
                    return;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str);
                    return;
                }
            } else if ("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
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
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // This stops the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String str, long maxAgeMillis) {
        PlaylistStatus playlistStatus;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, str);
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
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    Playlist playlist = new Playlist(this.loader, this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                updateStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
                updateStatus(playlistStatus);
                return null;
            } catch (IOException e2) {
                e2.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                updateStatus(playlistStatus);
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
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager", 0);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return "com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.";
    }

    /**
     * The status is kept both in memory, where the broadcasts read it, and in preferences, where
     * readStatus reads it.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void putStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                // commit() writes synchronously, so a readStatus call made right after sees the
                // new value.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String str, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The playlist is stored before broadcasting so that receivers can fetch it by id.
            setLastPlaylist(playlist);
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", str);
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    private void broadcastPlaylistNotLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is always set. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String str) {
        PlaylistStatus playlistStatus;
        if (playlist == null || str == null || "".equals(str)) {
            playlistStatus = PlaylistStatus.ERROR_SAVING;
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader, so onDestroy's SAVING check refers to this save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, str);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(str);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            playlistStatus = PlaylistStatus.ERROR_SAVING;
        }
        updateStatus(playlistStatus);
        broadcastError(str, null);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.Audioplayer_1597993814_2d3e8cb70a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each id must name a string-array resource. The default id 0 from an EXPAND intent makes
     * getStringArray throw Resources.NotFoundException.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources;
        if (playlist == null || (resources = getResources()) == null) {
            return null;
        }
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (this.expander != null) {
            String[] stringArray = resources.getStringArray(filesResId);
            String[] stringArray2 = resources.getStringArray(titlesResId);
            String[] stringArray3 = resources.getStringArray(descriptionsResId);
            String[] stringArray4 = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            // These fields are assigned by reference, so the expanded playlist shares them with
            // the source playlist.
            playlistExpander.options = playlist.options;
            playlistExpander.flags = playlist.flags;
            playlistExpander.metadata = playlist.metadata;
            playlistExpander.extras = playlist.extras;
            return playlistExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
        }
        return null;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }
}
