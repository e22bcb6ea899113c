/*
 * Handles each save request on the IntentService worker thread. It looks up the map held by
 * AudioCacheService under FILENAME and writes it to the private file of that name with
 * AudioCacheMap.save. It then answers with a local broadcast of SAVED, ERROR or CANCELLED that
 * echoes the request's extras.
 */
package com.elratec.ldrnaziamarwiana;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any request is handled, so the notification is shown as soon as
        // the service exists.
        startForegroundNotification();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (stopped) {
            send(reply("com.example.app.AudioCacheSaver.broadcast.CANCELLED", intent));
            return;
        }
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        try {
            // When no map is registered, the request ends with ERROR, the same reply as a failed
            // write.
            if (map != null) {
                map.save(this, fileName);
                send(reply("com.example.app.AudioCacheSaver.broadcast.SAVED", intent));
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        send(reply("com.example.app.AudioCacheSaver.broadcast.ERROR", intent));
    }
}
