/*
 * Runs an Android service that keeps a map of cached audio files keyed by URL and hands the slow
 * work to other services: FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 * Requests come in as onStartCommand intents or as direct calls on the bound instance. Each one
 * changes currentCache, and the result goes out as a local broadcast, with the helpers' own
 * broadcasts coming back through four inner receivers. A static map from cache file names to
 * AudioCacheMap instances lets the helper services reach a cache by name alone. While downloads it
 * started are running, the service stays in the foreground; when the last one ends, it saves the
 * cache if anything changed and leaves the foreground.
 */
package com.elratec.ldrnaziamarwiana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the cache file that currentCache belongs to. Downloader broadcasts that carry this
     * name count as active here, and save or load requests with no name fall back to it.
     */
    String currentFileName = "";
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose downloads this service started or saw begin. It is null rather than empty when
     * nothing is queued, and every removal path sets it back to null once it drains.
     */
    private Set<String> queuedUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file a load is running for, or "" when none. It blocks a second load of the same name,
     * and loader broadcasts for other names are ignored.
     */
    private String loadingFileName;
    /**
     * Cache file a save is running for, or "" when none. It blocks a second save of the same name,
     * and saver broadcasts for other names are ignored.
     */
    private String savingFileName;
    /**
     * Times in milliseconds from System.currentTimeMillis. isDirty compares lastChangeTime with
     * lastSaveTime, and lastSaveTime only ever takes the value saveStartTime had when the finished
     * save began.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Name of a load to start once the running save ends. Every saver outcome (saved, cancelled or
     * error) runs it and clears it, and loadCache clears it when it serves that name directly.
     */
    private String pendingLoadName = "";
    /**
     * Number of started downloads still holding the foreground notification. Each end lowers it,
     * and it is clamped at zero so an extra end broadcast cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Gets every status change after the STATUS_CHANGE broadcast has gone out; null means no one
     * is told.
     */
    private AudioCacheStatusListener externalListener;
    /**
     * Static, so it outlives any one service instance and is shared with the helper services. It
     * is created on the first registerCache call, so getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Reports deletes carried out by an AudioCacheMap: DELETED with key and path on success,
     * otherwise an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction with only the delete listener. statusListener is declared below and is
     * still null at this point, so onCreate attaches it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Stamping lastChangeTime here is what makes isDirty true after any item changes. The
     * broadcast carries the status as its enum name plus the item key.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", status.name());
            intent.putExtra("com.example.app.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return (1024);
    }

    /**
     * Raises the count before entering the foreground. Every call uses the same notification id,
     * so one notification covers all downloads, while the count records how many must end before
     * stopForeground runs.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored, and a null cache removes the entry, since ConcurrentHashMap
     * rejects null values. The concurrent map lets entries be read and written from more than one
     * thread.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Sets a boolean flag "notfound_" plus the file name in this service's private
     * SharedPreferences. apply writes it asynchronously, and an empty or null name records
     * nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the cache under its name first, because AudioCacheSaver receives only the name
     * extra and must find the map through getCache. A repeat request while a save of the same name
     * runs is dropped.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null)) {
            if (fileName.equals(savingFileName) == false) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra("com.example.app.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Taken before the save starts, so changes stamped while it runs stay newer than
                // lastSaveTime and keep the cache dirty.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat picks startForegroundService on API 26 and later and startService
                // below that.
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any cache is registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (((fileName != null) && (fileName.length() > 0) && (caches != null)) ? caches.get(fileName) : null);
    }

    /**
     * Saves currentCache under currentFileName only when a change is newer than the last finished
     * save.
     */
    private void saveIfDirty() {
        if (isDirty()) {
            startSaver(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", url);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a save started at 900 and finished sets lastSaveTime to 900; a change stamped
     * at 1000 during that save leaves 1000 > 900, so the cache is still dirty.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Made once and reused, so progress updates and new downloads change the same builder. Content
     * text set by one caller stays until another sets it. The "audio_cache" channel it names is
     * created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder = notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return (notificationBuilder);
    }

    /**
     * ArraySet ignores duplicates, so adding a URL again on its DOWNLOADING broadcast leaves one
     * entry.
     */
    private void addQueuedUrl(String url) {
        if (queuedUrls == null) {
            queuedUrls = new android.support.v4.util.ArraySet<String>();
        }
        queuedUrls.add(url);
    }

    /**
     * Always saves currentCache, but under the given name, which need not be currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * This setter and the next three do nothing once onDestroy has set currentCache to null.
     */
    public final void setProgress2(String fileName, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fileName, progress);
        }
    }

    public final void setProgressAndState(String fileName, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fileName, progress, status);
        }
    }

    public final void setItemState(String fileName, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fileName, status);
        }
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", url);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When no map is registered for the name, a fresh empty map becomes current and a load of the
     * file is started, which fills the map later through the loader receiver. When a map exists,
     * it takes over both listeners and, with merge set, receives the previous map through merge
     * before it becomes current.
     */
    final void selectCache(String fileName, boolean merge) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge) {
                if ((currentCache != null) && (map != currentCache)) {
                    map.merge(currentCache);
                }
            }
            currentCache = map;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true when the URL is already queued, when its cached file still exists (it is then
     * marked READY and ALREADY_IN_CACHE is sent), or when a download starts. Returns false for a
     * null or empty URL, no current map, or no network.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean activate, PendingIntent autoPlayIntent) {
        if (isQueued(url) == false) {
            if ((currentCache != null) && (url != null) && (url.length() > 0)) {
                boolean skip = false;
                if (overwrite == false) {
                    // With overwrite false, a URL marked downloaded whose file is missing skips
                    // this branch and is downloaded again.
                    if (currentCache.isDownloaded(url)) {
                        String path = currentCache.getFilePath(url);
                        if ((new File(path)).exists()) {
                            currentCache.setStatus(url, CacheItem.Status.READY);
                            broadcastAlreadyInCache(url, path);
                            skip = true;
                        }
                    }
                }

                if (skip == false) {
                    if (NetworkUtils.isAvailable()) {
                        // Only a download that starts raises the count that its end lowers.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        currentCache.setStatus(url, CacheItem.Status.QUEUED);
                        (new File(currentCache.getDirectory())).mkdirs();
                        String path = currentCache.createFileName(url);
                        // The name is stored before the intent is built, so getFilePath below
                        // returns the new target path.
                        currentCache.setFileName(url, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.example.app.extra.FROM_URI", url);
                        intent.putExtra("com.example.app.extra.TO_PATH", currentCache.getFilePath(url));
                        intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.app.extra.AUTOPLAY", activate);
                        // Lets the receiver tell whether the finished download belongs to the
                        // cache that is current by then.
                        intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        // The downloader is always told not to overwrite. The overwrite argument
                        // only decides whether the cached-file check above is skipped.
                        intent.putExtra("com.example.app.extra.OVERWRITE", false);
                        // Lists text/html as a MIME type the downloader is told not to accept.
                        ArrayList<String> unacceptable = new ArrayList<String>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(intent);
                        addQueuedUrl(url);
                        return (true);
                    }
                } else {
                    return (true);
                }
            }
        } else {
            return (true);
        }
        return (false);
    }

    public final String getCacheDirectory() {
        return (currentCache != null ? currentCache.getDirectory() : "");
    }

    /**
     * Starts AudioCacheLoader for the name unless a load of the same name is already running. The
     * loader answers through AudioCacheLoaderReceiver, which resets loadingFileName.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (fileName.equals(loadingFileName) == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", url);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void markDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.app.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when nothing is queued.
     */
    final boolean isQueued(String key) {
        return ((queuedUrls != null) && (key != null) && queuedUrls.contains(key));
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean download(String url) {
        return (startDownload(url, false, false, null));
    }

    /**
     * Returns true whenever the URL is marked downloaded and the network is available, even if its
     * path is empty. The file is deleted in the background, so true does not mean the file is gone
     * yet. Returns false when there is no network, the URL is not marked downloaded, or there is
     * no current map.
     */
    public final boolean deleteCache(String url) {
        if ((currentCache != null) && (url != null) && (url.length() > 0)) {
            if (NetworkUtils.isAvailable()) {
                if (currentCache.isDownloaded(url)) {
                    final String path = currentCache.getFilePath(url);
                    if ((path != null) && (path.length() > 0)) {
                        if ((new File(path)).exists()) {
                            // The flags change only after the background delete succeeds. When the
                            // file is already gone they are reset at once and nothing is
                            // broadcast. The map is held here, as onDestroy may null currentCache
                            // before the delete ends.
                            final AudioCacheMap cache = currentCache;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(url, false);
                                        cache.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            currentCache.setDownloaded(url, false);
                            currentCache.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * After onDestroy, this and the accessors below return neutral values: an empty item, false or
     * "".
     */
    public final CacheItem getCacheItem(String url) {
        if (currentCache != null) {
            return (currentCache.getItem(url));
        }
        return (CacheItem.empty());
    }

    public final boolean isInCache(String url) {
        if (currentCache != null) {
            return (currentCache.contains(url));
        }
        return (false);
    }

    public final boolean hasCachedFile(String url) {
        if (currentCache != null) {
            return (currentCache.isDownloaded(url));
        }
        return (false);
    }

    public final String getFilePath(String url) {
        if (currentCache != null) {
            return (currentCache.getFilePath(url));
        }
        return ("");
    }

    public final String getCachedFileName(String url) {
        if (currentCache != null) {
            return (currentCache.getFileName(url));
        }
        return ("");
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations and names the cache file, not an item.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The LocalBinder wraps this instance, so bound clients call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Registers each receiver only when its field is null, so no receiver is registered twice.
     * Clearing the save and load names means no stale guard blocks the first request.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY one, so items are never written into the
        // shared EMPTY instance.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so no late helper broadcast changes state during shutdown.
     * savingFileName is cleared before saveIfDirty, so a save still running for the same name does
     * not block this final one. The map stays in the static caches after this, so its listeners
     * are detached to stop it calling into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfDirty();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action string. START_NOT_STICKY means the system does not restart the
     * service after killing it to redeliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {

        } else {
            if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to the current cache file when one
                // is set.
                if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
                // Saves unconditionally unless ONLY_IF_CHANGED is true, in which case it saves
                // only when isDirty holds.
                if (intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false) == false || isDirty()) {
                    saveCache(fileName);
                }
            } else {
                if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
                    String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                    if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                        fileName = currentFileName;
                    }
                    loadCache(fileName);
                } else {
                    if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
                        // Not handled
                    } else {
                        if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
                            // The overwrite, autoplay and autoplay intent extras map straight onto
                            // startDownload's arguments; a missing intent extra gives null.
                            startDownload(intent.getStringExtra("com.example.app.extra.FROM_URI"), intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false), intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
                        } else {
                            if (action.equals("com.example.app.AudioCache.action.DELETE")) {
                                deleteCache(intent.getStringExtra("com.example.app.extra.FROM_URI"));
                            }
                        }
                    }
                }
            }
        }
        return (START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return (true);
    }

    /**
     * Handles FileDownloader progress for the current map. A broadcast counts if its cache file
     * name equals currentFileName or the current map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // The download is active when it was started for the cache file that is current now; a
            // null name is never active.
            boolean active = (audioCacheFileName != null) && audioCacheFileName.equals(currentFileName);
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                // The URL is queued again here so a download announced by the downloader is
                // tracked even if this service did not record it.
                if ((url != null) && (url.length() > 0) && (active || currentCache.contains(url))) {
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addQueuedUrl(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.app.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.example.app.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (active || currentCache.contains(url)) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // Marks the item downloaded before DOWNLOADED is broadcast, so listeners
                        // reading the map see the new state.
                        currentCache.setDownloaded(url, true);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Worked out before the URL leaves the queue, since isQueued would be
                        // false afterwards.
                        boolean generateNotification = active || isQueued(url);
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (generateNotification) {
                            activeDownloads--;
                            // The last running download has ended, so the cache is saved if it
                            // changed and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above also handled the URL, because the map can
                    // hold a URL whose download was started for another cache file.
                    if (!active) {
                        // The download belongs to another cache file, let AudioCacheUpdater record it there
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if ((audioCacheFileName != null) && (audioCacheFileName.length() > 0) && (url != null) && (url.length() > 0) && (path != null) && (path.length() > 0)) {
                            Intent sendIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra from the downloader broadcast onto the
                                // updater intent, then sets the cache file name, key and path
                                // explicitly.
                                sendIntent.putExtras(intent.getExtras());
                            }
                            sendIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            sendIntent.putExtra("com.example.app.extra.KEY", url);
                            sendIntent.putExtra("com.example.app.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, sendIntent);
                        }
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (active || currentCache.contains(url)) {
                        long current = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0L);
                        String target = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        String fileName = "";
                        if (target != null) {
                            // Takes the text after the last slash, or the last backslash when
                            // there is no slash. For example, "/x/y/song.mp3" gives "song.mp3",
                            // and a path with neither separator is used whole.
                            int index = target.lastIndexOf('/');
                            if (index < 0) {
                                index = target.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = target.substring(index + 1);
                            } else {
                                fileName = target;
                            }
                        }
                        // Byte counts are cast to int for the progress bar. Posting under the
                        // foreground notification id replaces that notification rather than adding
                        // a new one.
                        Notification notification = getNotificationBuilder().setContentText(fileName)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Cancellation marks the item CANCELLED. Only downloads counted here lower
            // activeDownloads, and the last one triggers the save and foreground stop.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (active || currentCache.contains(url)) {
                        currentCache.setStatus(url, CacheItem.Status.CANCELLED);
                        if (active || isQueued(url)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (active || currentCache.contains(url)) {
                        currentCache.setStatus(url, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the URL. Otherwise the
                        // generic ERROR with an empty FILE is sent.
                        if ((error != null) && (error.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.example.app.extra.FILE", url);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (active || isQueued(url)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores broadcasts whose file name differs from the save in progress. Each outcome clears
     * savingFileName and then starts any pending load, so a queued load always runs after the save
     * it waited for.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // The save holds the changes made before it started; later ones keep
                    // isDirty true.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.app.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime alone, so the cache stays dirty.
            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            // A failed save also leaves lastSaveTime unchanged, so the next saveIfDirty tries
            // again.
            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loaded cache files. A plain load only takes effect if its name is still current. A
     * merge-and-delete load folds a different cache file into the current map and then removes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    // The loaded map is expected to be registered under fileName already, since it
                    // is fetched from the static caches.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    boolean done = false;
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        if ((fileName != null) && (fileName.length() > 0) && fileName.equals(currentFileName) == false) {
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    // The previous map goes into the loaded map through merge. The
                                    // loaded map then becomes current under the current file name,
                                    // so it is saved there.
                                    if (map != currentCache) {
                                        if (currentCache != null) {
                                            map.merge(currentCache);
                                        }
                                    }
                                    currentCache = map;
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath points into the app's private files directory.
                                // The delete runs in the background and its result is ignored.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Result is not needed
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // Flags the merged file as not found in preferences, then drops
                                // its static entry; the merged map now lives only under
                                // currentFileName.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
                                    caches.remove(fileName);
                                }
                                done = true;
                            }
                        }
                    }
                    if (done) {
                        // Stamping the change time marks the merged map dirty, so it is written on
                        // the next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    } else if (!mergeAndDelete && fileName.equals(currentFileName)) {
                        selectCache(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    // Clears the load guard for any outcome that matches the load in progress,
                    // including merge loads that changed nothing.
                    if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // For a merge-and-delete load, a missing file is only recorded in preferences. For a
            // plain load, an ERROR is sent when the name matches the running load.
            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Errors of merge-and-delete loads are silent. Only a plain load matching the running
            // one reports an ERROR and clears the guard.
            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete == false) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads handed to AudioCacheUpdater for other cache files. Each outcome removes
     * a queued key and lowers the download count, and SAVED also runs any autoplay intent and
     * reports the download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // A key that is not queued still gets a DOWNLOADED broadcast but leaves
                    // activeDownloads unchanged, since no foreground slot was taken for it.
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancelled and failed updates send nothing themselves. They only release the queue
            // entry and the foreground count.
            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
