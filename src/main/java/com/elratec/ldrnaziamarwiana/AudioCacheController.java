/*
 * Declares what a bound caller can do with the audio cache. By url it can start and delete
 * downloads and ask for an entry's item, file name or path. By file name or key it can write an
 * entry's status, progress and downloaded flag. Only signatures are given, so return values on
 * failure depend on the implementation.
 */
package com.elratec.ldrnaziamarwiana;

import android.app.PendingIntent;

/**
 * What a bound caller reaches through the LocalBinder of AudioCacheService.
 */
public interface AudioCacheController {
    boolean download(String url);

    boolean startDownload(String url, boolean overwrite, boolean activate, PendingIntent autoPlayIntent);

    boolean deleteCache(String url);

    CacheItem getCacheItem(String url);

    boolean isInCache(String url);

    boolean hasCachedFile(String url);

    String getFilePath(String url);

    String getCachedFileName(String url);

    String getCacheDirectory();

    void setItemState(String fileName, CacheItem.Status status);

    void setProgress2(String fileName, int progress);

    void setProgressAndState(String fileName, int progress, CacheItem.Status status);

    void markDownloaded(String key, boolean downloaded);
}
