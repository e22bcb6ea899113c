/*
 * Callback that AudioCacheMap calls with a url and its new status, after its lock is released.
 */
package com.elratec.ldrnaziamarwiana;

public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
