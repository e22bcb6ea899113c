/*
 * Base class for the cache's IntentService workers. It supplies one cancel flag, an optional
 * foreground notification, and the reply helpers that subclasses call from onHandleIntent.
 */
package com.elratec.ldrnaziamarwiana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the services that AudioCacheService starts share: the work runs on the IntentService's
 * worker thread, a stop is seen as the stopped flag, and every reply is a local broadcast that
 * carries the extras of the intent that asked for the work, which the service's receivers key on.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean stopped;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a request still running sees it at its next check.
        stopped = true;
        super.onDestroy();
    }

    /**
     * Those started with startForegroundService must call startForeground, on the channel that
     * AudioCacheService creates.
     */
    final void startForegroundNotification() {
        // One fixed notification id is used for every worker, and the notification has an icon but
        // no text.
        startForeground(R.id.audio_cache_worker_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    final Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets a receiver match the reply by the same keys it
        // sent.
        intent.putExtras(request);
        return (intent);
    }

    final void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
