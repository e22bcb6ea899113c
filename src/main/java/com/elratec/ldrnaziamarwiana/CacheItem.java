/*
 * A mutable record of one cache entry, whose fields AudioCacheMap reads and writes under its lock.
 * A new item has an empty file name, status READY, progress 0 and downloaded false.
 */
package com.elratec.ldrnaziamarwiana;

/**
 * One cached url: the name of its file in the cache directory, its status, its progress and
 * whether its file was downloaded.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    public static CacheItem empty() {
        return (new CacheItem());
    }
}
