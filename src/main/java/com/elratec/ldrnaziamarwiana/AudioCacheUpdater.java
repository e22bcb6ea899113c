/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread. The map comes from
 * AudioCacheService under AUDIO_CACHE_FILENAME, or else from that private file, or else starts
 * empty. KEY is marked downloaded, with PATH's file name, and the map is written back. The reply
 * is a SAVED, ERROR or CANCELLED broadcast echoing the request's extras.
 */
package com.elratec.ldrnaziamarwiana;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME, other than the current one, that KEY was
 * downloaded to PATH.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply.
        if ((intent == null) || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        if (stopped) {
            send(reply("com.example.app.AudioCacheUpdater.broadcast.CANCELLED", intent));
            return;
        }
        String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the new map gets only this entry, and
                    // save creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The map keeps names inside the cache directory, where the download was written.
            map.setFileName(key, new File(intent.getStringExtra("com.example.app.extra.PATH")).getName());
            // The file name is set before the flag, so the item never shows as downloaded with an
            // empty name.
            map.setDownloaded(key, true);
            // A map read or made here is not registered, so only the saved file keeps the change.
            // A registered map is changed in place and saved too.
            map.save(this, fileName);
            send(reply("com.example.app.AudioCacheUpdater.broadcast.SAVED", intent));
        } catch (IOException e) {
            e.printStackTrace();
            send(reply("com.example.app.AudioCacheUpdater.broadcast.ERROR", intent));
        }
    }
}
