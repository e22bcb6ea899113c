/*
 * Holds the playlist to play in one static volatile field. A hand-off made on the PlaylistManager
 * worker thread is seen by readers on other threads. Loaded and expanded playlists overwrite it in
 * the same way.
 */
package com.elratec.ldrnaziamarwiana;

/**
 * The player's side of the playlist hand-off. The playlist manager hands over each playlist it
 * loads or expands, and the one handed over last is the one to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
