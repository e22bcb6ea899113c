/*
 * Handles each request on the IntentService worker thread. It parses the private file named by
 * FILENAME into a new AudioCacheMap and passes it to AudioCacheService.registerCache. It then
 * answers with a local broadcast of LOADED, FILE_NOT_FOUND, ERROR or CANCELLED that echoes the
 * request's extras.
 */
package com.elratec.ldrnaziamarwiana;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A request that begins after onDestroy has set stopped is answered with CANCELLED and its
        // file is not read.
        if (stopped) {
            send(reply("com.example.app.AudioCacheLoader.broadcast.CANCELLED", intent));
            return;
        }
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        try {
            // registerCache is reached only when load returns, so a missing or unparseable file
            // registers nothing.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            send(reply("com.example.app.AudioCacheLoader.broadcast.LOADED", intent));
        } catch (FileNotFoundException e) {
            send(reply("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent));
        } catch (IOException e) {
            e.printStackTrace();
            send(reply("com.example.app.AudioCacheLoader.broadcast.ERROR", intent));
        }
    }
}
